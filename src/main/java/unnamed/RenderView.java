package unnamed;

import com.ralbenex.mp.GLRenderController;
import com.ralbenex.mp.GLSurfaceView;
import com.ralbenex.mp.NeutronMPCore;

/**
 * The view the native UI draws into; touches and keys reach the activity, which hands them to the
 * controller.
 */
public class RenderView extends GLSurfaceView
{
	public final GLRenderController controller;

	public RenderView(NeutronMPCore core, GLRenderController controller)
	{
		// The activity is the view's context; the controller stays the same for the view's whole
		// life.
		super(core);
		this.controller = controller;
	}
}
