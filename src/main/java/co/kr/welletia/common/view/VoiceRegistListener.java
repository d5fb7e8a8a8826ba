/*
 * Callbacks that pass an integer count and a key title string.
 */
package co.kr.welletia.common.view;

public interface VoiceRegistListener {
        void updateCount(int count);

        void updateKeyTitle(String strKey);
    }
