/*
 * Three named constants with no fields or behaviour of their own.
 */
package com.misario.pki.certman.service.workflow;

public enum RunWorkflows
{
	RUN_ALL,
	DO_NOT_RUN_REQUEST,
	DO_NOT_RUN_INTERRUPTIBLE
}
