/*
 * Holds a list of recognition strings for one voice entry and converts it to and from a
 * colon-separated string. The String constructor parses that form and toString writes it back, so
 * the data round-trips as long as no entry is empty or contains a colon.
 */
package co.kr.welletia.common.controller;

import java.util.ArrayList;

public class PetroneVoiceData {

    ArrayList<String> recognitionStrings = new ArrayList<String>();

    public String keyString;

    /**
     * 생성자
     */
    public PetroneVoiceData(String strData) {
        // Empty pieces are dropped, so "a::b:" yields two entries, a and b.
        String[] word = strData.split(":");
        for (int i = 0; i < word.length; i++) {
            if (word[i] != null && word[i].length() > 0) {
                recognitionStrings.add(word[i]);
            }
        }
    }

    public PetroneVoiceData() {
    }

    /**
     * 값을 체크한다.
     */
    public boolean isExistResult(String resultValue) {
        for (int j = 0; j < recognitionStrings.size(); j++) {
            if (recognitionStrings == null) {
                continue;
            }

            String saveString = recognitionStrings.get(j);

            // The match is exact and case-sensitive on the whole string.
            if (saveString.contentEquals(resultValue)) {
                return true;
            }
        }

        return false;
    }

    public boolean addRecognitionValue(String input) {
        // Caps the list at three entries and returns false once full; the String constructor
        // applies no such limit, so parsed data can hold more.
        if (recognitionStrings.size() < 3) {
            recognitionStrings.add(input);
            return true;
        }

        return false;
    }

    public int countOfSaved() {
        return recognitionStrings.size();
    }

    public void resetData() {
        recognitionStrings.clear();
        recognitionStrings = null;
        recognitionStrings = new ArrayList<String>();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        for (int j = 0; j < recognitionStrings.size(); j++) {
            if (recognitionStrings == null) {
                continue;
            }

            String saveString = recognitionStrings.get(j);

            buffer.append(saveString);

            if (j + 1 < recognitionStrings.size()) {
                buffer.append(":");
            }

        }
        return buffer.toString();

    }
}
