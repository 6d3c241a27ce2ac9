package com.sollavo.core.models;

/** Base of every document the backend answers with. */
public abstract class Model {
}
