/*
 * Declares the structural operations on a DpLogicTable's physical table and its companion error
 * table: create, drop, rename, comment, and add, drop or alter columns. It also declares checks
 * for whether a table exists or holds rows, a row count, and the constants for database type,
 * table prefixes and error-table suffix.
 */
package com.telvorix.center.schema.dao;

import com.telvorix.center.schema.model.DpLogicTable;

public interface DDLDao {

    //数据通用库数据库类型
    int DB_TYPE_0 = 0;
    //业务数库数据库类型
    int DB_TYPE_1 = 1;
    //通用表前缀
    String PREFIX_JC = "JC_";
    //业务表前缀
    String PREFIX_YX = "YX_";
    //错误表后缀
    String POSTFIX_ERROR = "_E";

    void createTable(DpLogicTable table);

    void createErrorTable(DpLogicTable table);

    boolean checkTableExist(int dbType, String tableName);

    boolean checkTableHasData(DpLogicTable table);

    void dropTable(DpLogicTable table);

    void dropErrorTable(DpLogicTable table);

    void alterTableComment(DpLogicTable table);

    void alterErrorTableComment(DpLogicTable table);

    void alterColumnsComment(DpLogicTable table);

    void alterTableName(DpLogicTable table);

    void addColumns(DpLogicTable table);

    void dropColumns(DpLogicTable table);

    void alterColumns(DpLogicTable table);

    /**
     * deptCode and versionId are bound values; they narrow the count only when both are given.
     */
    int getDataCount(String tableCode,String deptCode,String versionId);
}
