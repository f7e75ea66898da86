/*
 * Detail payload for one course: description text and a numeric status.
 */
package com.melmedor.model;

/**
 * 课程详情；desc 为HTML
 */
public class CourseDetailInfo {
    public String desc;
    public int status;
}
