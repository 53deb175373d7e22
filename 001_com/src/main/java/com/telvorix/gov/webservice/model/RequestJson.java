/*
 * Mutable request holder with a table code, department code, table version id and a string body,
 * each read and written through plain getters and setters.
 */
package com.telvorix.gov.webservice.model;

public class RequestJson {
    private String tableCode;
    private String departmentCode;
    private String tableVersionId;


    public String getTableCode() {
        return tableCode;
    }
    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }
    public String getDepartmentCode() {
        return departmentCode;
    }
    public void setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
    }
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public String getTableVersionId() {
        return tableVersionId;
    }
    public void setTableVersionId(String tableVersionId) {
        this.tableVersionId = tableVersionId;
    }
    
    /**
     * Declared last but backs getBody and setBody above; like the other fields it stays null until
     * set.
     */
    private String body;
}
