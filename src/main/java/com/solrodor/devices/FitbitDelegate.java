/*
 * Callback that reports whether a step fetch succeeded, along with the fetched steps.
 */
package com.solrodor.devices;

import com.solrodor.model.StepTrackerSteps;

import java.util.List;

public interface FitbitDelegate {
  void complete(boolean success, List<StepTrackerSteps> steps);
}
