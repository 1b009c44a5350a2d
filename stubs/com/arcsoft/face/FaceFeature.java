package com.arcsoft.face;

/**
 * Stand-in for the face engine SDK: the feature of one face.
 */
public class FaceFeature {
    private byte[] featureData;

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
