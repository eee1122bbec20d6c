package me.papa.utils;

public class QzoneInfoUtils {
}
