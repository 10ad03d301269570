package no.zenlara.foundation.docview;

import java.util.Map;

public interface IPipelineStage {

    /**
     * The id parameter that must always be supplied.
     */
    String PARAM_ID = "id";

    /**
     * A null result means the stage adds no stream.
     */
    StageOutput getStageOutput(Map parameters,
        IContentInfo contentInfoProvider) throws DocViewException;
}
