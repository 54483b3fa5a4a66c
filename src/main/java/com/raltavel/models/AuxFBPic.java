/*
 * Holds a username and a profile id, both starting as empty strings, visible only within its
 * package.
 */
package com.raltavel.models;

public class AuxFBPic {
    String username = "";
    String profile_id = "";
}
