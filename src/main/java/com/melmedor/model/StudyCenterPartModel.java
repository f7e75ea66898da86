/*
 * One titled group of courses, exposed through getList.
 */
package com.melmedor.model;

import java.util.List;

/**
 * 学习中心的一个分组：标题和其中的课程
 */
public class StudyCenterPartModel {
    public String title;
    public List<CourseInfo> list;

    public List<CourseInfo> getList() {
        return list;
    }
}
