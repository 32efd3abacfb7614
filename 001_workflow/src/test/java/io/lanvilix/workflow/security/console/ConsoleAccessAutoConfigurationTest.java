/*
 * Boots a web context with auto-configuration, the imported console controller and one unrelated
 * controller, then checks the console access guard. Without a security filter chain, requests to
 * the console path get 403 as JSON or as an HTML page, depending on what the client accepts, while
 * other paths pass. The allow-anonymous property opens the console, and switching the UI off
 * removes the console beans. The captured output carries the status text ConsoleAccess logs.
 */
package io.lanvilix.workflow.security.console;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.lanvilix.workflow.infra.in.ui.StandInConsoleController;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Output capture lets the first test find the status text in the log.
 */
@ExtendWith(OutputCaptureExtension.class)
class ConsoleAccessAutoConfigurationTest {

    /**
     * A controller outside the console, used to show that the guard leaves other paths alone.
     */
    @RestController
    static class OtherController {
        @GetMapping("/other")
        String other() {
            return "other";
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @Import({StandInConsoleController.class, OtherController.class})
    static class App {
    }

    /** The conversion service is the one SpringApplication sets: the Kafka wiring reads durations. */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withInitializer(context -> context.getBeanFactory().setConversionService(new ApplicationConversionService()))
            .withUserConfiguration(App.class);

    @Test
    void refusesConsoleRequestsWithoutAFilterChainAndLetsOthersPass(CapturedOutput output) {
        runner.run(context -> {
            MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
            // With no Accept header the refusal is JSON whose message field is
            // ConsoleAccess.REFUSED.
            mvc.perform(get("/_workflow")).andExpect(status().isForbidden())
                    .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                    .andExpect(jsonPath("$.message").value(ConsoleAccess.REFUSED));
            // A request that accepts HTML gets the same 403 as a page.
            mvc.perform(get("/_workflow").accept(MediaType.TEXT_HTML)).andExpect(status().isForbidden())
                    .andExpect(content().string(containsString("<h1>403 Forbidden</h1>")));
            mvc.perform(get("/other")).andExpect(status().isOk());
        });
        // The text ConsoleAccess.status gives for false, false must appear in the log, tying the
        // message to this default setup.
        assertThat(output).contains(ConsoleAccess.status(false, false));
    }

    @Test
    void allowAnonymousLetsConsoleRequestsThrough() {
        // With the property set to true the console answers 200 and its body contains console.
        runner.withPropertyValues(ConsoleAccess.ALLOW_ANONYMOUS + "=true").run(context ->
                MockMvcBuilders.webAppContextSetup(context).build().perform(get("/_workflow"))
                        .andExpect(status().isOk()).andExpect(content().string(containsString("console"))));
    }

    @Test
    void uiDisabledRemovesTheConsoleBeans() {
        // Turning the UI off drops the console controller while the other controller stays.
        // ConsoleAccess still exists but reports that no console is present.
        runner.withPropertyValues(ConsoleAccess.UI_ENABLED + "=false").run(context -> {
            assertThat(context).doesNotHaveBean(StandInConsoleController.class).hasSingleBean(OtherController.class);
            assertThat(context.getBean(ConsoleAccess.class).consolesPresent()).isFalse();
        });
    }
}
