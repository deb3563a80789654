package com.miremex.engine;

/**
 * Used to declare error on runtime when such error is blocking normal engine execution.
 * This kind of error is considered to be reported to user.
 */
public class ModelException extends RuntimeException {

    private static final long serialVersionUID = 3706356419149304539L;
    
    /**
     * Stays false unless setSystemMessage changes it. The getter is package-private, so only
     * engine-package code reads it.
     */
    private boolean systemMessage = false;

    public ModelException() {
        super();
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelException(String message) {
        super(message);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }

    /**
     * Marks this exception as a system message.
     */
    @MireMexInternalAPI
    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }
    
    boolean getSystemMessage() {
        return this.systemMessage;
    }

}
