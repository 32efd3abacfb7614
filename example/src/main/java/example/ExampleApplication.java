package example;

import io.lanvilix.workflow.infra.in.ui.StandInConsoleController;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The library in its host: the console guard in front of the stand-in console from stubs/, and
 * the task-consumer redelivery wiring.
 */
@SpringBootApplication(scanBasePackageClasses = {ExampleApplication.class, StandInConsoleController.class})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
