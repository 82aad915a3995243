/*
 * Declares an empty public class that has no fields or methods.
 */
package com.taltevel.chatflix.profile_user;

public class ChangePicVC {}
