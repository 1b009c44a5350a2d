package com.arcsoft.face;

/**
 * Stand-in for the face engine SDK: the similarity of two features, from 0 to 1.
 */
public class FaceSimilar {
    private float score;

    public float getScore() {
        return score;
    }

    void setScore(float score) {
        this.score = score;
    }
}
