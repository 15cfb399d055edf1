package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.Project;

/**
 * Gson type token for reading the argProject JSON extra when only its format is needed.
 */
public final class ProjectIdToken extends TypeToken<Project> {}
