/*
 * Tests the webhook helpers directly, without a server. The import runner is given an executor
 * that only queues the drain task, so the test decides when work runs. It also checks the
 * per-namespace registry of imported definition ids, the body size limit, provider lookup from a
 * path segment and the checks behind the unsigned-webhook policy.
 */
package io.lanvilix.workflow.webhook;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WebhookTest {

    @Test
    void importRunnerRunsOneDrainAndKeepsTheLatestWaitingRunPerKey() {
        ArrayDeque<Runnable> scheduled = new ArrayDeque<>();
        // Each scheduled drain lands in the deque instead of running, so the test can submit more
        // work before the drain runs.
        CoalescingImportRunner runner = new CoalescingImportRunner(scheduled::add);
        List<String> ran = new ArrayList<>();

        runner.submit("a", () -> ran.add("a1"));
        runner.submit("b", () -> {
            throw new IllegalStateException("boom");
        });
        runner.submit("a", () -> ran.add("a2"));
        // Three submissions schedule one drain only, and the second 'a' replaced the waiting 'a1'.
        // The exception from 'b' does not escape run(), and 'a2' still runs.
        assertThat(scheduled).hasSize(1);
        scheduled.poll().run();
        assertThat(ran).containsExactly("a2");

        // Once the drain has finished, a new submission schedules a fresh drain.
        runner.submit("c", () -> ran.add("c"));
        scheduled.poll().run();
        assertThat(ran).containsExactly("a2", "c");
    }

    @Test
    void registryKeepsIdsPerNamespaceAndRepositoryAndMovesASource() {
        ImportedDefinitionsRegistry registry = new InMemoryImportedDefinitionsRegistry();
        registry.replace("ns", "old", Set.of("a", "b"));
        registry.replace("ns", "new", Set.of("c"));
        registry.replace("other", "old", Set.of("z"));

        // The ids of 'old' are merged into those already under 'new' in the same namespace, and
        // 'other' keeps its own 'old' entry because keys are per namespace and repository.
        registry.moveSource("ns", "old", "new");

        assertThat(registry.idsFor("ns", "new")).containsExactlyInAnyOrder("a", "b", "c");
        assertThat(registry.idsFor("ns", "old")).isEmpty();
        assertThat(registry.idsFor("other", "old")).containsExactly("z");
    }

    @Test
    void bodiesOverTheLimitAreRefused() throws IOException {
        // A second argument of 5 is refused even though the stream holds 1 byte, and with -1 the 5
        // bytes read still exceed 4; exactly 4 is accepted, so the limit is inclusive.
        assertThatThrownBy(() -> WebhookBodies.read(new ByteArrayInputStream(new byte[1]), 5, 4))
                .isInstanceOf(WebhookBodies.TooLargeException.class);
        assertThatThrownBy(() -> WebhookBodies.read(new ByteArrayInputStream(new byte[5]), -1, 4))
                .isInstanceOf(WebhookBodies.TooLargeException.class);
        assertThat(WebhookBodies.read(new ByteArrayInputStream(new byte[4]), 4, 4)).hasSize(4);
    }

    @Test
    void providerFromPathIgnoresCaseAndBlanks() {
        assertThat(WebhookProvider.fromPath(" GitHub ")).isEqualTo(WebhookProvider.GITHUB);
        assertThat(WebhookProvider.fromPath("GITLAB")).isEqualTo(WebhookProvider.GITLAB);
        assertThat(WebhookProvider.fromPath("bitbucket")).isEqualTo(WebhookProvider.BITBUCKET);
        // Names that match no provider, and null, map to GENERIC instead of failing.
        assertThat(WebhookProvider.fromPath("gitea")).isEqualTo(WebhookProvider.GENERIC);
        assertThat(WebhookProvider.fromPath(null)).isEqualTo(WebhookProvider.GENERIC);
    }

    @Test
    void unsignedPolicyFindsAFilterChainOnlyWhenItsTypeIsPresent() {
        ClassLoader loader = getClass().getClassLoader();
        // spring-security-web is not on this classpath.
        assertThat(UnsignedWebhookPolicy.filterChainPresent(loader, type -> true)).isFalse();
        assertThat(UnsignedWebhookPolicy.beanPresent("java.lang.String", loader, String.class::equals)).isTrue();
        assertThat(UnsignedWebhookPolicy.refusal("workflow.webhook.secret"))
                .contains("set workflow.webhook.secret", UnsignedWebhookPolicy.ALLOW_ANONYMOUS + "=true");
    }
}
