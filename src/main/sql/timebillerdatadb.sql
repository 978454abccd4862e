-- Schema of the prepackaged database (R.raw.timebillerdatadb).
--
-- The build runs this script into a database file. The app copies that file to
-- databases/timebillerdatadb.db on first open and when all data is cleared, then runs
-- PRAGMA foreign_keys=ON on every connection. Its onCreate/onUpgrade are empty, so this file is
-- the whole schema, and user_version must equal DataAccess.mCurrentVersion.
--
-- Conventions taken from DataAccess.kt:
--   * dates are TEXT in local time, 'yyyy-MM-ddTHH:mm:ss' (DataAccess.formatDatabaseDate); all
--     range filters compare them as text;
--   * money and rates are REAL, durations and break times are INTEGER minutes;
--   * flags are INTEGER 0/1;
--   * EntryUpdated holds the time of the last insert or edit, in the date format above.
--
-- Deleting a client removes its projects (with their tasks), contacts and rates, but is refused
-- while an entry or expense still refers to the client or to any of those rows. Deleting a
-- project removes its tasks, but is refused while an entry or expense refers to it or to one of
-- its tasks. Deleting a task, contact or rate still in use by an entry or expense is refused.
-- A refused delete raises SQLiteConstraintException, which the callers catch.
-- Entries and expenses themselves can always be deleted.

PRAGMA foreign_keys = ON;

BEGIN TRANSACTION;

-- Dropped first (children before parents) so the script can be run again on an existing file.
DROP TABLE IF EXISTS ListData;
DROP TABLE IF EXISTS Expenses;
DROP TABLE IF EXISTS Entries;
DROP TABLE IF EXISTS Rates;
DROP TABLE IF EXISTS Contacts;
DROP TABLE IF EXISTS Tasks;
DROP TABLE IF EXISTS Projects;
DROP TABLE IF EXISTS Clients;
DROP TABLE IF EXISTS EntryStatuses;

-- Fixed list of statuses (StatusType: 0 non-billable, 1 billable, 2 billed, 3 paid).
CREATE TABLE EntryStatuses (
    StatusID    INTEGER PRIMARY KEY,
    Name        TEXT NOT NULL
);

INSERT INTO EntryStatuses (StatusID, Name) VALUES (0, 'Non-billable');
INSERT INTO EntryStatuses (StatusID, Name) VALUES (1, 'Billable');
INSERT INTO EntryStatuses (StatusID, Name) VALUES (2, 'Billed');
INSERT INTO EntryStatuses (StatusID, Name) VALUES (3, 'Paid');

-- IDs use AUTOINCREMENT so that an ID is never handed out again after its row is deleted: saved
-- filters, timers and reports keep client, project, task and contact IDs in preferences.

CREATE TABLE Clients (
    ClientID    INTEGER PRIMARY KEY AUTOINCREMENT,
    Name        TEXT NOT NULL,
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

-- Each client has one project with NonProject = 1 (named after R.string.nonprj) that holds the
-- client's tasks which belong to no real project.
CREATE TABLE Projects (
    ProjectID   INTEGER PRIMARY KEY AUTOINCREMENT,
    ClientID    INTEGER NOT NULL REFERENCES Clients (ClientID) ON DELETE CASCADE,
    Project     TEXT NOT NULL,
    TimeEstimate INTEGER NOT NULL DEFAULT 0,   -- minutes
    CostEstimate REAL NOT NULL DEFAULT 0,
    NonProject  INTEGER NOT NULL DEFAULT 0,    -- 1 for the client's non-project project
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

CREATE INDEX Projects_ClientID ON Projects (ClientID);

CREATE TABLE Tasks (
    TaskID      INTEGER PRIMARY KEY AUTOINCREMENT,
    ProjectID   INTEGER NOT NULL REFERENCES Projects (ProjectID) ON DELETE CASCADE,
    Task        TEXT NOT NULL,
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

CREATE INDEX Tasks_ProjectID ON Tasks (ProjectID);

-- Bill-to contacts of a client.
CREATE TABLE Contacts (
    ContactID   INTEGER PRIMARY KEY AUTOINCREMENT,
    ClientID    INTEGER NOT NULL REFERENCES Clients (ClientID) ON DELETE CASCADE,
    Contact     TEXT NOT NULL,
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

CREATE INDEX Contacts_ClientID ON Contacts (ClientID);

-- RateTypeID follows RateType: 0 normal, 1 overtime, 2 weekend, 3 fixed, 4 discount.
-- A fixed rate is the whole amount; the others are per hour.
CREATE TABLE Rates (
    RateID      INTEGER PRIMARY KEY AUTOINCREMENT,
    ClientID    INTEGER NOT NULL REFERENCES Clients (ClientID) ON DELETE CASCADE,
    Name        TEXT NOT NULL,
    Rate        REAL NOT NULL DEFAULT 0,
    RateTypeID  INTEGER NOT NULL DEFAULT 0,
    DefaultRate INTEGER NOT NULL DEFAULT 0,    -- addRate leaves this out
    CustomRate  INTEGER NOT NULL DEFAULT 0,    -- 1 for a rate typed in on one entry
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

CREATE INDEX Rates_ClientID ON Rates (ClientID);

-- Time entries. A non-billable entry (StatusID 0) has NULL RateID and ContactID.
CREATE TABLE Entries (
    EntryID     INTEGER PRIMARY KEY AUTOINCREMENT,
    EntryDate   TEXT NOT NULL,                 -- start date and time
    ClientID    INTEGER NOT NULL REFERENCES Clients (ClientID),
    ProjectID   INTEGER NOT NULL REFERENCES Projects (ProjectID),
    Phase       TEXT,
    TaskID      INTEGER NOT NULL REFERENCES Tasks (TaskID),
    Duration    INTEGER NOT NULL DEFAULT 0,    -- minutes worked
    BreakTime   INTEGER NOT NULL DEFAULT 0,    -- minutes
    Currency    TEXT,
    RateID      INTEGER REFERENCES Rates (RateID),
    StatusID    INTEGER NOT NULL DEFAULT 0 REFERENCES EntryStatuses (StatusID),
    DatePaid    TEXT,
    ContactID   INTEGER REFERENCES Contacts (ContactID),
    Custom1     TEXT,
    Custom2     TEXT,
    Custom3     TEXT,
    Note        TEXT,
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

CREATE INDEX Entries_EntryDate ON Entries (EntryDate);
CREATE INDEX Entries_ClientID ON Entries (ClientID);
CREATE INDEX Entries_ProjectID ON Entries (ProjectID);
CREATE INDEX Entries_TaskID ON Entries (TaskID);
CREATE INDEX Entries_RateID ON Entries (RateID);
CREATE INDEX Entries_ContactID ON Entries (ContactID);

-- Expenses. ExpenseTypeID 0 is a general expense (RateAmt is the amount), 1 is mileage
-- (RateAmt is the rate per distance unit, StartOdo and Distance are set). ProjectID is NULL when
-- the expense has no project; ContactID is NULL for a non-billable expense; RateAmt is NULL for
-- a non-billable mileage expense.
CREATE TABLE Expenses (
    ExpenseID   INTEGER PRIMARY KEY AUTOINCREMENT,
    ExpenseTypeID INTEGER NOT NULL DEFAULT 0,
    Description TEXT NOT NULL,
    EntryDate   TEXT NOT NULL,
    ClientID    INTEGER NOT NULL REFERENCES Clients (ClientID),
    ProjectID   INTEGER REFERENCES Projects (ProjectID),
    StartOdo    INTEGER,
    Distance    INTEGER,
    RateAmt     REAL,
    Currency    TEXT,
    StatusID    INTEGER NOT NULL DEFAULT 0 REFERENCES EntryStatuses (StatusID),
    Receipt     INTEGER NOT NULL DEFAULT 0,
    DatePaid    TEXT,
    ContactID   INTEGER REFERENCES Contacts (ContactID),
    Custom1     TEXT,
    Custom2     TEXT,
    Category    TEXT,
    Note        TEXT,
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime'))
);

CREATE INDEX Expenses_EntryDate ON Expenses (EntryDate);
CREATE INDEX Expenses_ClientID ON Expenses (ClientID);
CREATE INDEX Expenses_ProjectID ON Expenses (ProjectID);
CREATE INDEX Expenses_ContactID ON Expenses (ContactID);

-- Autocomplete lists. TypeID follows ListType: 3 phase, 5 currency, 7-9 custom fields 1-3,
-- 11 category, 12 description. addListData never stores the same text twice for one type.
CREATE TABLE ListData (
    RecID       INTEGER PRIMARY KEY AUTOINCREMENT,
    TypeID      INTEGER NOT NULL,
    ListText    TEXT NOT NULL,
    EntryUpdated TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime')),
    UNIQUE (TypeID, ListText)
);

COMMIT;

PRAGMA user_version = 350;
