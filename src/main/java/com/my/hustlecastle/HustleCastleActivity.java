package com.my.hustlecastle;

/**
 * The launcher activity. All its work is in AndroidCoreActivity.
 */
public class HustleCastleActivity extends AndroidCoreActivity
{
}
