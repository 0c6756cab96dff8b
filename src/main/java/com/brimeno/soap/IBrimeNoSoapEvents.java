/*
 * Five callbacks for a request: it started, it finished with a named result, it failed, and it
 * ended with or without a result string.
 */
package com.brimeno.soap;

/** Callbacks of brimeNoSoapService requests. */
public interface IBrimeNoSoapEvents {
    void StartedRequest();

    void FinishedRequest(String methodName, Object data);

    void FinishedRequestWithException(Exception ex);

    void EndedRequest();

    void EndedRequest(String result);
}
