package com.zalvator.dryeyefollowup.glands3dviewer;

/** Keeps the model on show, so that a restarted viewer shows it again. */
public class ModelSingletonClass
{
    private static final ModelSingletonClass instance = new ModelSingletonClass();
    private Model currentModel;

    public static ModelSingletonClass getInstance()
    {
        return instance;
    }

    public Model getCurrentModel()
    {
        return currentModel;
    }

    public void setCurrentModel(Model currentModel)
    {
        this.currentModel = currentModel;
    }
}
