package com.raltavel.around;

/**
 * Redeems a reward (extras status, reward_id, message).
 */
public class Redeemer extends BaseActivity {
}
