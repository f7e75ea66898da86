/*
 * Course record with its schedule, teacher list and enrollment flag; setStatus updates that flag
 * in place on the object callers already hold.
 */
package com.melmedor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程；通过Intent传递，所以它和它包含的对象都须可序列化
 */
public class CourseInfo implements Serializable {
    public int cid;
    public String name;
    public String logo;
    // 0 未报名，1 已报名
    public int status;
    public String course_h5_page;
    public ClassInfo class_info;
    public List<TeacherInfo> teacher_info;

    public void setStatus(int status) {
        this.status = status;
    }

    public List<TeacherInfo> getTeacher_info() {
        return teacher_info;
    }
}
