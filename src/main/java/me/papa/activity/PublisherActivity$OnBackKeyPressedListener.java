package me.papa.activity;

public interface PublisherActivity$OnBackKeyPressedListener {
    	boolean isBlockDefaultAction();
    }
