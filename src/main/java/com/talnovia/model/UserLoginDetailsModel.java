/*
 * Holds the employee and company fields from a login reply as plain strings, with nothing
 * validated or converted. The class exposes only setters, so values can be filled in but not read
 * back through it. Any code that needs these values later has to keep them elsewhere, for example
 * through AppSettings.
 */
package com.talnovia.model;

/**
 * The user details that login.php returns.
 */
public class UserLoginDetailsModel {

    private String empId;
    private String empCode;
    private String companyId;
    private String empName;
    private String empContact;
    private String empEmail;
    private String empAddress;
    private String empDesignation;
    private String empDepartment;
    /**
     * The join, create and update dates stay as the text received; nothing here parses them or
     * checks their format.
     */
    private String empJoinDate;
    /**
     * Kept as the text received; nothing here interprets its value.
     */
    private String status;
    private String empUserName;
    private String password;
    private String createDate;
    private String updateDate;
    private String companyName;

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public void setEmpCode(String empCode) {
        this.empCode = empCode;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public void setEmpContact(String empContact) {
        this.empContact = empContact;
    }

    public void setEmpEmail(String empEmail) {
        this.empEmail = empEmail;
    }

    public void setEmpAddress(String empAddress) {
        this.empAddress = empAddress;
    }

    public void setEmpDesignation(String empDesignation) {
        this.empDesignation = empDesignation;
    }

    public void setEmpDepartment(String empDepartment) {
        this.empDepartment = empDepartment;
    }

    public void setEmpJoinDate(String empJoinDate) {
        this.empJoinDate = empJoinDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEmpUserName(String empUserName) {
        this.empUserName = empUserName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
