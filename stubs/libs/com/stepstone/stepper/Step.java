// Stand-in for the Android Material Stepper library, which no registry serves: one step of a
// StepperLayout.
package com.stepstone.stepper;

public interface Step {

    /**
     * Asked when Next or Complete is pressed: an error keeps the stepper on this step.
     */
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}
