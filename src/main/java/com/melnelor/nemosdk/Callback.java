/*
 * Listener whose numbered methods take that many strings, used by NemoPlugin to return login and
 * logout results.
 */
package com.melnelor.nemosdk;

public interface Callback {
    void OnMessage();
    void OnMessage1(String message);
    void OnMessage2(String message1, String message2);
    void OnMessage3(String message1, String message2, String message3);
}
