package com.tortavia.ims;

/**
 * Picture filters for profile pictures; it offers none yet.
 */
public class ImageFilters {
}
