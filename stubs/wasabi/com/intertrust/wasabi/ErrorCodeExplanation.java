/*
 * Plain stand-in for the proprietary Wasabi DRM SDK (see Runtime): the text that explains an error.
 */
package com.intertrust.wasabi;

public class ErrorCodeExplanation {

    private final String mText;
    private final String mRecommendationText;

    public ErrorCodeExplanation(String text, String recommendationText) {
        mText = text;
        mRecommendationText = recommendationText;
    }

    public String getText() {
        return mText;
    }

    public String getRecommendationText() {
        return mRecommendationText;
    }
}
