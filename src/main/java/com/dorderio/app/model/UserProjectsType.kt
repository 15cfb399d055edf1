package com.dorderio.app.model

/**
 * What a personal user makes, one per check box of the projects setup, in the same order; sent by
 * their lowercased name.
 */
enum class UserProjectsType {
    SCHOOL_AND_UNIVERSITY,
    JOB_HUNTING,
    PARTY_PLANNING,
    FAMILY,
    PERSONAL_PLANNING_AND_GOAL_SETTING,
    ARTISTIC_AND_CREATIVE_PROJECTS,
    RELIGIOUS_PROJECTS,
    ASPIRING_ENTREPRENEUR,
    OTHER_PROJECTS
}
