/*
 * Ends the whole process as soon as the activity resumes or receives a new intent: it finishes
 * itself unless it is already finishing, then calls System.exit(0), so the logging in onDestroy
 * may never run.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.content.Intent;

import com.nearme.plugin.framework.LogUtils;

public class ExitActivity
  extends Activity
{
  private static final String TAG = "ExitActivity";

  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    
    if (!isFinishing())
    {
      finish();
      
      LogUtils.log("ExitActivity", "onNewIntent:finish.");
    }
    System.exit(0);

  }
  
  protected void onResume()
  {
    super.onResume();
    
    if (!isFinishing())
    {
      finish();
      
      LogUtils.log("ExitActivity", "onResume:finish.");
    }
    
    System.exit(0);
 
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    
    LogUtils.log("ExitActivity", "onDestroy.");
  }
}
