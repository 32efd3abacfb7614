package io.lanvilix.workflow.mcp;

/**
 * Interfaz marcadora (sin métodos de contrato) para los beans que exponen herramientas
 * por MCP.
 */
public interface McpTools {
}
