package me.papa.utils;

public interface QzoneInfoUtils$FetchQzoneInfoListener {
}
