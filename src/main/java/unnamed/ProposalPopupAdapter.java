/*
 * Subclasses the JFace content-proposal adapter without changing its behaviour. The constructor
 * passes every argument straight to the superclass, so when the popup opens depends only on the
 * key stroke and activation characters the caller gives.
 */
package unnamed;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * The proposal popup of a command field. With no key stroke and no activation characters, any
 * typed letter or digit opens it.
 */
public class ProposalPopupAdapter extends ContentProposalAdapter {

	public ProposalPopupAdapter(Control control, IControlContentAdapter controlContentAdapter,
			IContentProposalProvider proposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
		super(control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
	}

}
