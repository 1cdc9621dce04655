/*
 * Command handler whose enablement is re-queried from CommandViewController.isAvailable and whose
 * execution calls CommandViewController.show; the listener methods and dispose do nothing.
 */
package com.obvelin.huawei.ddrtraining;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;

import unnamed.CommandViewController;

/**
 * The handler that opens the command view in the training tool
 */
public class OpenCommandViewHandler implements IHandler {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		CommandViewController.show();
		// The command yields no result value, so null is returned.
		return null;
	}

	@Override
	public boolean isEnabled() {
		return CommandViewController.isAvailable();
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

}
