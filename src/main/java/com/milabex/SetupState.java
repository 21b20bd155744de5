package com.milabex;

/**
 * Lifecycle of the billing setup, held in PurchaseHelper.state.
 */
enum SetupState
{
    NULL, INITIALIZING, READY, ERROR;
}
