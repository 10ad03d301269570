/*
 * Keeps a registry of named pipelines and routes each document request to one of them.
 * setPipelines must be called before use, because the map starts empty and getDocument rejects any
 * name not in it. setPipelines checks every list entry and indexes it by its getName() value.
 * getDocument copies the caller's parameters, adds the document id under IPipelineStage.PARAM_ID,
 * and returns whatever the chosen pipeline's execute produces.
 */
package no.zenlara.foundation.docview;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DocView implements IDocView {

    /**
     * Maps pipeline name to IPipeline. Each setPipelines call replaces the whole map, so pipelines
     * from separate calls are never merged.
     */
    private Map m_pipelines = new HashMap();

    public void setPipelines(List pipelines) {
        if (pipelines == null || pipelines.isEmpty()) {
            throw new IllegalArgumentException(
                    "The pipelines property cannot by null or empty.");
        }

        m_pipelines = new HashMap();
        // Checks run in order: null, type, name, stages (only for Pipeline instances), then
        // duplicate name. A Pipeline whose setStages was never called fails here rather than at
        // execute time. The index in the messages is the entry's position in the list.
        for (ListIterator iter = pipelines.listIterator(); iter.hasNext();) {
            Object pipeline = iter.next();

            if (pipeline == null) {
                throw new IllegalArgumentException(
                    "The pipelines property cannot contain null objects.");

            } else if (!(pipeline instanceof IPipeline)) {
                throw new IllegalArgumentException(
                    "The pipelines property must contain only instances "
                        + "of no.zenlara.foundation.docview.IPipeline. The object at index "
                        + iter.previousIndex() + " is a " +
                        pipeline.getClass().getName());
            }

            String name = ((IPipeline) pipeline).getName();
            if (name == null) {
                throw new IllegalArgumentException(
                    "The pipeline at index " + iter.previousIndex() +
                        " of the list has no name.");

            } else if ((pipeline instanceof Pipeline) &&
                    !((Pipeline) pipeline).stagesExist()) {
                // have to cast here, no method that specifies stage setup.
                throw new IllegalArgumentException(
                    "The pipeline at index " + iter.previousIndex() +
                        " of the list has no stages.");

            } else if (m_pipelines.containsKey(name)) {
                throw new IllegalArgumentException(
                    "More than one pipeline with the name " + name +
                        " exist in the pipelines list.");
            }

            m_pipelines.put(name, pipeline);

        } // for (ListIterator)
    }

    public boolean pipelineExists(String pipelineName) {
        return m_pipelines.containsKey(pipelineName);
    }



    public IDocViewResponse getDocument(String pipelineName, String documentId,
            Map parameters) throws DocViewException {
        // Copying leaves the caller's map untouched, and the id then overwrites any id key the
        // caller supplied.
        Map parameterMap
            = (parameters != null) ? new HashMap(parameters)
                                   : new HashMap();
        parameterMap.put(IPipelineStage.PARAM_ID, documentId);

        IPipeline pipeline = (IPipeline) m_pipelines.get(pipelineName);
        if (pipeline == null) {
            throw new IllegalArgumentException(
                "A pipeline with the name " + pipelineName +
                    " does not exist.");
        }

        return pipeline.execute(parameterMap);
    }
}
