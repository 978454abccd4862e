package com.briderio.timebiller

// Activity codes
const val NEWENTRYREQ = 1002
/**
 * Every request code ending in REQ in this file is a distinct value from 1001 to 1071, listed out
 * of order. A new code must avoid all of them, including those further down.
 */
const val SETTIMEREQ = 1003
const val NEWCLIENTREQ = 1004
const val PRJTIMEREQ = 1005
const val NEWPRJREQ = 1006
const val NEWTASKREQ = 1008
const val FINDCLIENTREQ = 1009
const val FINDPRJREQ = 1010
const val ASKCANCELTIMERREQ = 1011
const val VIEWENTRYREQ = 1012
const val EDITENTRYREQ = 1013
const val NEWTIMERREQ = 1014
const val EDITTIMERREQ = 1016
const val EDITNOTEREQ = 1015
const val CLIENTMENUREQ = 1017
const val EDITTASKREQ = 1020
const val ASKEDITRATEREQ = 1022
const val ASKDELREQ = 1023
const val EDITRATEREQ = 1024
const val STRUCTMENUREQ = 1025
const val OPENIMPORTREQ = 1026
const val PRJTASKREQ = 1027
const val IMPORTREQ = 1028
const val NEWRATEREQ = 1029
const val EXPENSEMENUREQ = 1030
const val EDITCLIENTREQ = 1031
const val DEMOREQ = 1032
const val COPYENTRYREQ = 1033
const val OPENARCHIVEREQ = 1034
const val SAVEARCHIVEREQ = 1035
const val SAVEARCHIVESAVEREQ = 1036
const val SAVEBACKUPREQ = 1037
const val EXPORTMSGREQ = 1070
const val EXPORTCSV1REQ = 1069
const val EXPORTCSVREQ = 1045
const val FILTERREQ = 1044
const val SAVERPTREQ = 1047

const val SETUPCLIENTSREQ = 1018

/**
 * Codes 0 to 11 for kinds of list, export, filter and report, each value used once.
 */
const val PROJECTS = 0
const val TASKS = 1
const val CONTACTS = 2
const val CLIENTS = 3
const val PRJTASKS = 4
const val EXPORTENTRYCSV = 5
const val EXPORTEXPENSECSV = 6
const val ENTRYFILTER = 7
const val EXPENSEFILTER = 8
const val ENTRYREPORT = 9
const val GENERALEXPENSERPT = 10
const val MILEAGEEXPENSERPT = 11

// menu IDs

const val MARKBILLEDENTRIES = 1
const val MARKPAIDENTRIES = 2
const val MARKBILLEDEXPENSES = 3
const val MARKPAIDEXPENSES = 4

// Report menu IDs

const val ENTRYRPTMENU = 3000
const val EXPENSERPTMENU = 3001

/**
 * These reuse values of the menu IDs above, so they must not be compared across groups.
 */
const val REFRESHDATA = 1
const val TIME = 1
const val EXPENSE = 2
const val ENDCONTEXT = 2
const val NEWCONTACTREQ = 1007
const val EDITPRJREQ = 1019
const val EDITCONTACTREQ = 1021
const val OPENBACKUPREQ = 1001
const val OPTIONSREQ = 1038

const val CONTACTPREQ = 1039
const val PICKCONTACTREQ = 1040

const val CLEARDATAREQ = 1041
const val MARKBILLEDREQ = 1042
const val MARKPAIDREQ = 1043
const val SAVERPT1REQ = 1048
const val CUSTOMPERIODREQ = 1046
const val RPTINVOICEREQ = 1049
const val RPTINVOICE1REQ = 1050
const val RPTINVOICE2REQ = 1051
const val RPTMSGREQ = 1052
const val RPTGROUPBYREQ = 1053
const val RPTGROUPBY1REQ = 1054
const val RPTGROUPBY2REQ = 1055
const val RPTTABULARREQ = 1056
const val RPTTABULAR1REQ = 1057
const val RPTTABULAR2REQ = 1058
const val RPTGENERALREQ = 1059
const val RPTGENERAL1REQ = 1060
const val RPTGENERAL2REQ = 1061
const val RPTMILEAGEREQ = 1062
const val RPTMILEAGE1REQ = 1063
const val RPTMILEAGE2REQ = 1064
const val RENAMERPTREQ = 1065
const val REPLACERPTREQ = 1066
const val LOADRPTREQ = 1067
const val EXITREQ = 1068
const val FINDREQ = 1071

// Default entries
const val PRJKEY = "DefEntryProjectID"

const val TASKKEY = "DefEntryTaskID"
const val CONTACTKEY = "DefEntryContactID"

const val CLIENTKEY = "DefEntryClientID"
const val PHASEKEY = "DefEntryPhase"
const val CUSTOM1KEY = "DefEntryCustom1"
const val CUSTOM2KEY = "DefEntryCustom2"
const val CUSTOM3KEY = "DefEntryCustom3"
const val MAXNUMFIELDS = 8
const val MAXNUMEXPFIELDS = 5
const val FIRSTYEAR = 2011
/**
 * AppBackupAgent backs up this file from the app's databases directory, so renaming it changes
 * what gets backed up.
 */
const val DBNAME = "timebillerdatadb.db"
