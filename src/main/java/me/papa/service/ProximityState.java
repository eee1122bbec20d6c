package me.papa.service;

/**
 * Last proximity reading: none since the listener started, near the ear, or away from it.
 */
public enum ProximityState {
    Unregistered, Near, Far
}
