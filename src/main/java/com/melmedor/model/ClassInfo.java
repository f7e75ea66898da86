/*
 * First and last class time of a course; serializable as CourseInfo holds it.
 */
package com.melmedor.model;

import java.io.Serializable;

/**
 * 上课时间，单位为秒
 */
public class ClassInfo implements Serializable {
    public long first_time;
    public long last_time;
}
