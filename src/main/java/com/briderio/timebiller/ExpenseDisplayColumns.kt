package com.briderio.timebiller

/**
 * Columns of the expense list cursor (DataAccess.getExpenseDisplayData), read by name.
 */
enum class ExpenseDisplayColumns {
    ExpenseTypeID,
    EntryDate,
    Description,
    Name,
    Project,
    Distance,
    RateAmt,
    StatusID,
    Category,
    Currency
}
