/*
 * Career details of a user: employer, job, work years, location.
 */
package com.melmedor.model;

/**
 * 用户的职业资料；work_year 是年限列表中的行号
 */
public class Profile {
    public String company;
    public String job;
    public int work_year;
    public String province;
    public String city;
}
