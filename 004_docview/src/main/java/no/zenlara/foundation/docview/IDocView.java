package no.zenlara.foundation.docview;

import java.util.Map;

public interface IDocView {

    /**
     * The hilite parameter that may be used to signal that hilites should
     * be added.
     */
    String PARAM_HILITE = "hilite";

    boolean pipelineExists(String pipelineName);

    /**
     * DocView puts id into the parameters under IPipelineStage.PARAM_ID before the pipeline runs.
     */
    IDocViewResponse getDocument(String pipelineName, String id, Map parameters)
        throws DocViewException;
}
