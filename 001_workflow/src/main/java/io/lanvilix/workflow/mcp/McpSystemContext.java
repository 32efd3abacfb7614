package io.lanvilix.workflow.mcp;

/**
 * Opcional por app: el contexto de sistema (el <b>manual de uso</b>) que se ofrece a un
 * agente de IA por MCP.
 */
public interface McpSystemContext {

    /**
     * Returns the text offered to the agent as system context; only apps that want one implement
     * this.
     */
    String getSystemContext();
}
