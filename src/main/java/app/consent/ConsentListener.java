/*
 * Callback interface that receives a ConsentTransition each time a consent state change is
 * reported.
 */
package app.consent;

public interface ConsentListener {
    void onConsentChanged(ConsentTransition transition);
}
