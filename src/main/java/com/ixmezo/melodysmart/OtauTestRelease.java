package com.ixmezo.melodysmart;

/**
 * An entry of the manifest's test_releases; it has the same fields as a release.
 */
public class OtauTestRelease extends OtauRelease {
}
