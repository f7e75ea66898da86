/*
 * Teacher data carried inside a CourseInfo, so it must be serializable too.
 */
package com.melmedor.model;

import java.io.Serializable;

/**
 * 讲师；content 是 {"profile": "..."} 形式的JSON文本
 */
public class TeacherInfo implements Serializable {
    public String logo;
    public String name;
    public String title;
    public String content;
    public int teach_count;
    public int answer_count;
}
