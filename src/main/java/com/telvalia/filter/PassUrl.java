/*
 * Holds one constant list of URL fragments as plain strings, with no matching logic of its own.
 */
package com.telvalia.filter;

public class PassUrl {
    /**
     * Entries are of three kinds: request paths starting with "/", host fragments beginning with
     * "://", and one file extension.
     */
    public static final String[] PASSURL_ARRAY = {"/rs/logic/getvcode", "/rs/logic/getlogin",
            "/rs/file/", "/rs/dir/version", "/rs/db", "/rs/dir", "/rs/dir2","/phone/update.apk",
            "/rs/logic/getServiceChanged", "/rs/file/savefile", "/rs/logic/uploadSave"
    , "/rs/path/getCheckPlan", "/rs/path/getCheckPlanItem", "/rs/sql/getUserInfo",
            "/rs/logic/getCheckPlanChanged", "/rs/logic/PCbookingCheck", "/rs/logic/updateDevice"
            ,"/rs/logic/GetCheckPlanIntoToServer","/rs/logic/UploadUserInfo","/rs/logic/getPlanItemChanged"
            ,"/rs/logic/UploadRepairPaper","://127.0.0.1","://10.68.200","://203.0.113.10","://localhost"
            ,".xlsx"};

}
