/*
 * Callbacks for an evaluation dialog: cancel, a submitted rating, or unopened.
 */
package com.syrelia.sdk.listener;

public interface OnEvaluationDialogClickListener {
  void onCancel();
  void onEvaluate(float rating);
  void onUnopened();
}
