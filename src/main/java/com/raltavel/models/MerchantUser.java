package com.raltavel.models;

/**
 * A user who owns a scene.
 */
public class MerchantUser extends User {
}
