package io.lanvilix.workflow.infra.in.ui;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A plain stand-in for the engine's admin console, which this project does not hold: a controller
 * in the console package that the console guard protects, answering GET /_workflow with a line of
 * text.
 */
@RestController
public class StandInConsoleController {

    @GetMapping("/_workflow")
    public String console() {
        return "Stand-in admin console\n";
    }
}
