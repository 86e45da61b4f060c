package com.lanvero.ereader.model;

/**
 * A user of the USER table. UserService stores nothing yet, so it has no members.
 */
public class User {
}
