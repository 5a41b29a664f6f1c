/*
 * A plain JavaBean holding one customer's export fields, all text except a nullable Integer age,
 * with no logic of its own. When such beans go through CsvUtil, each header key must equal a
 * property name derived from these accessors, and a null value becomes an empty cell.
 */
package com.obvalor.data.domain;

/**
 * 客户导出行
 */
public class Customer {

    /** 核心客户号 */
    private String scustId;

    /** 客户号 */
    private String custId;

    /** 姓名 */
    private String name;

    /** 证件类型 */
    private String idType;

    /** 证件号码 */
    private String idCard;

    /** 性别 */
    private String sex;

    /** 年龄 */
    private Integer age;

    /** 出生日期 */
    private String birthDay;

    /** 客户等级 */
    private String custClass;

    /** 客户类型 */
    private String custType;

    /** 省份 */
    private String province;

    /** 学历 */
    private String education;

    /** 是否有效客户 */
    private String vaild;

    /** 年收入(万) */
    private String pIncome;

    /** 保单件数 */
    private String num;

    /** 邮政编码 */
    private String zipCode;

    /** 手机号码 */
    private String mobile;

    /** 邮箱 */
    private String email;

    /** 起保日期 */
    private String pinDate;

    /** 业务员名称 */
    private String agentName;

    /** 业绩归属 */
    private String salecomName;

    /**
     * BeanWrapper lower-cases only the first letter after get, so the property key is scustId.
     */
    public String getScustId() {
        return scustId;
    }

    public void setScustId(String scustId) {
        this.scustId = scustId;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Integer rather than int, so an unknown age stays null and exports as an empty cell.
     */
    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    /**
     * The property is birthDay; the date is kept as text in whatever form it was set, with no
     * parsing here.
     */
    public String getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public String getCustClass() {
        return custClass;
    }

    public void setCustClass(String custClass) {
        this.custClass = custClass;
    }

    public String getCustType() {
        return custType;
    }

    public void setCustType(String custType) {
        this.custType = custType;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    /**
     * The property is named vaild, and a header key must match it character for character.
     */
    public String getVaild() {
        return vaild;
    }

    public void setVaild(String vaild) {
        this.vaild = vaild;
    }

    /**
     * A lower-case p after get keeps the JavaBeans property name pIncome; an accessor named
     * getPIncome would yield PIncome instead, since two leading capitals are left as they are.
     */
    public String getpIncome() {
        return pIncome;
    }

    public void setpIncome(String pIncome) {
        this.pIncome = pIncome;
    }

    /**
     * Held as text, so CsvUtil writes it through toString with no number formatting.
     */
    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * Kept as text, so a leading zero survives export.
     */
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPinDate() {
        return pinDate;
    }

    public void setPinDate(String pinDate) {
        this.pinDate = pinDate;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getSalecomName() {
        return salecomName;
    }

    public void setSalecomName(String salecomName) {
        this.salecomName = salecomName;
    }
}
