package com.raltavel.around;

/**
 * Completes the profile when signing up.
 */
public class OnboardingProfile extends BaseActivity {
}
