/*
 * Attaches a proposal popup to an SWT control, keeping the provider so the list can be swapped
 * later; accepting a proposal replaces the control's whole content.
 */
package unnamed;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Control;

public class ContentProposalHelper {

	private SimpleContentProposalProvider proposalProvider;
	private ContentProposalAdapter proposalAdapter;

	public void addProposalListener(IContentProposalListener listener) {
		this.proposalAdapter.addContentProposalListener(listener);
	}

	public void removeProposalListener(IContentProposalListener listener) {
		this.proposalAdapter.removeContentProposalListener(listener);
	}

	public ContentProposalHelper(Control control, IControlContentAdapter controlContentAdapter, final String[] proposals) {
		// Specify contents for the proposal list.
		this.proposalProvider = new SimpleContentProposalProvider(proposals);
		// With filtering on, only proposals starting with the typed content are shown.
		this.proposalProvider.setFiltering(true);
		// Create the proposal adapter
		this.proposalAdapter = new ProposalPopupAdapter(control, controlContentAdapter,
				this.proposalProvider, null, null);
		// Lets key events reach the control while the popup is open.
		this.proposalAdapter.setPropagateKeys(true);

		// Set the acceptance style
		this.proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	public void setProposals(String[] proposals) {
		// Swaps the list on the existing provider, so the adapter need not be rebuilt.
		this.proposalProvider.setProposals(proposals);
	}

	public boolean isProposalPopupOpen() {
		return this.proposalAdapter.isProposalPopupOpen();
	}

}
