package com.raltavel.managers;

/**
 * The people and venues on the user's radar.
 */
public class RadarCache {
}
