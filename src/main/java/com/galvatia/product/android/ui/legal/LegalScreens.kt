/*
 * Shows legal text and the account-deletion flow in Compose. LegalConsentScreen puts the privacy
 * and terms documents in tabs above accept and decline buttons. LegalDocumentScreen loads one
 * document from container.legalRepository and can retry. Both pass raw text to LegalText, which
 * splits it into blocks with LegalMarkdown and builds paragraphs with clickable links through
 * legalAnnotated. AccountDeletionScreen runs in two steps: request a code, then enter six digits
 * and confirm in a dialog. Screen state lives in remembered locals, which the coroutine helpers
 * change through setter lambdas, and the working flag locks the controls while a call runs.
 */
package com.galvatia.product.android.ui.legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.protocol.LegalDocumentsV1
import com.galvatia.product.android.legal.LegalBlock
import com.galvatia.product.android.legal.LegalInline
import com.galvatia.product.android.legal.LegalMarkdown
import com.galvatia.product.android.ui.design.AppIconButton
import com.galvatia.product.android.ui.design.AppIcons
import com.galvatia.product.android.ui.design.MobileTopBar
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalConsentScreen(
    documents: LegalDocumentsV1,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The tab index maps 0 to privacy and 1 to terms, following the list order built below.
    // rememberSaveable keeps the chosen tab across configuration changes.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        topBar = ComposableSingletonsLegalScreensKt.legalTopBar,
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface) {
                Column(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                ) {
                    // Accept and decline only call the supplied callbacks, so the screen itself
                    // records no consent.
                    Button(onAccept, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.legal_accept)) }
                    TextButton(onDecline, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.legal_decline)) }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selected, containerColor = MaterialTheme.colorScheme.surface) {
                // The order of this list defines the index mapping that the document choice
                // further down depends on.
                listOf(stringResource(R.string.privacy), stringResource(R.string.terms)).forEachIndexed { index, title ->
                    Tab(
                        selected = selected == index,
                        onClick = { selected = index },
                        text = { Text(title) },
                    )
                }
            }
            // Keying on the tab gives LegalText a fresh composition for each tab. Its remembered
            // scroll state then starts at the top instead of keeping the other document's offset.
            key(selected) {
                LegalText(if (selected == 0) documents.privacy else documents.terms)
            }
        }
    }
}

@Composable
private fun LegalText(text: String, modifier: Modifier = Modifier) {
    // The colour is read during composition so that a theme change changes the remember key below
    // and rebuilds the link styles.
    val linkColor = MaterialTheme.colorScheme.primary
    val uriHandler = LocalUriHandler.current
    // Keeping the same styles object between recompositions also keeps the paragraph remember keys
    // stable, so annotated text is not rebuilt needlessly.
    val linkStyles = remember(linkColor) {
        TextLinkStyles(style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
    }
    // Only Url annotations are handled. The safe cast makes any other kind of link annotation do
    // nothing.
    val openLink = remember(uriHandler) {
        LinkInteractionListener { link ->
            // A link that cannot be opened is ignored.
            (link as? LinkAnnotation.Url)?.let { runCatching { uriHandler.openUri(it.url) } }
        }
    }
    // The caller's modifier comes first, such as the Scaffold padding. The 24dp padding sits
    // inside the scroll container, so it scrolls with the text.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each parsed block becomes one Text, spaced 16dp apart. Headings show their text as plain
        // text without inline bold or links.
        LegalMarkdown.blocks(text).forEach { block ->
            when (block) {
                is LegalBlock.Heading -> Text(
                    block.text,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                is LegalBlock.Paragraph -> {
                    // The annotated string is rebuilt only when the paragraph text, link styles or
                    // listener change.
                    val annotated = remember(block.text, linkStyles, openLink) {
                        legalAnnotated(block.text, linkStyles, openLink)
                    }
                    Text(
                        text = annotated,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Appends inline items in order into one AnnotatedString. For example, the items Text("See ") and
 * Link(label "terms") give "See terms", with the link annotation covering characters 4 to 9 only.
 */
private fun legalAnnotated(
    text: String,
    linkStyles: TextLinkStyles,
    openLink: LinkInteractionListener,
): AnnotatedString {
    return buildAnnotatedString {
        LegalMarkdown.inline(text).forEach { item ->
            when (item) {
                is LegalInline.Text -> append(item.value)
                is LegalInline.Bold -> {
                    // Each push must be matched by a pop. Otherwise the SemiBold span would spill
                    // onto the items that follow.
                    pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                    append(item.value)
                    pop()
                }
                is LegalInline.Link -> {
                    // The annotation carries the styles and the listener, so a tap calls openLink
                    // instead of the default URI handling.
                    pushLink(LinkAnnotation.Url(item.url, linkStyles, openLink))
                    append(item.label)
                    pop()
                }
            }
        }
    }
}

@Composable
fun LegalDocumentScreen(
    container: AppContainer,
    privacy: Boolean,
    onBack: () -> Unit,
) {
    // A null document means the text has not loaded yet. The when below shows a spinner until the
    // document arrives or the failed flag is set.
    var document by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // The effect restarts when attempt changes, so incrementing it from the retry button starts a
    // new load. Changing which document is requested also restarts it.
    LaunchedEffect(container, privacy, attempt) {
        try {
            val documents = container.legalRepository.documents()
            document = if (privacy) documents.privacy else documents.terms
            failed = false
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            failed = true
        }
    }
    Scaffold(
        topBar = { MobileTopBar(stringResource(if (privacy) R.string.privacy else R.string.terms), onBack) },
    ) { padding ->
        when {
            // A loaded document takes priority over the failed flag. Because failed is not cleared
            // when a retry starts, the error and retry button stay visible until a load succeeds.
            document != null -> LegalText(document!!, Modifier.padding(padding))
            failed -> Column(
                Modifier.fillMaxSize().padding(padding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.read_network_error))
                // The only job of attempt is to retrigger the LaunchedEffect.
                TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.retry)) }
            }
            else -> CircularProgressIndicator(Modifier.padding(padding).padding(24.dp))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountDeletionScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // Context and resources are captured here during composition because confirmAccountDeletion
    // runs inside a coroutine, where composition locals cannot be read.
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // A null requestId means no code has been requested yet. Once it is set, the screen switches
    // to the code-entry step.
    var requestId by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    // While working is true, the buttons, the code field, dialog dismissal and back navigation are
    // all disabled.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Back navigation is swallowed while a request is running.
    BackHandler(working) { }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsLegalScreensKt.deleteAccountTitle,
                navigationIcon = {
                    AppIconButton(AppIcons.back, stringResource(R.string.back), onBack, enabled = !working)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.delete_account_warning), style = MaterialTheme.typography.bodyMedium)
            if (requestId == null) {
                Button(
                    onClick = {
                        scope.launch {
                            // The setter lambdas let the helper update screen state from the
                            // coroutine. The scope is tied to the composition, so leaving the
                            // screen cancels the call.
                            sendDeletionCode(container, { working = it }, { error = it }, { requestId = it })
                        }
                    },
                    enabled = !working,
                ) {
                    Text(stringResource(if (working) R.string.sending else R.string.delete_account_send_code))
                }
            } else {
                Text(stringResource(R.string.account_code_sent))
                // Input keeps only digits and is cut to six characters. For example, pasting
                // "12-34 5678" gives "123456".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { char -> char in '0'..'9' }.take(6) },
                    enabled = !working,
                    label = { Text(stringResource(R.string.six_digit_code)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Resend uses the same setter lambdas as the first send, so it can replace
                // requestId with a new value.
                TextButton(
                    onClick = {
                        scope.launch {
                            resendDeletionCode(container, { working = it }, { error = it }, { requestId = it })
                        }
                    },
                    enabled = !working,
                ) { Text(stringResource(R.string.resend_code)) }
                // The button is enabled only when exactly six digits are entered. It opens a
                // confirmation dialog rather than deleting straight away.
                Button(
                    onClick = { confirmDelete = true },
                    enabled = !working && code.length == 6,
                ) { Text(stringResource(if (working) R.string.delete_account_busy else R.string.delete_account_confirm_code)) }
            }
            // Error text shows under whichever step is active and stays until a helper clears it
            // through its setter.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
    if (confirmDelete) {
        // Tapping outside the dialog or pressing back closes it only when no request is running.
        AlertDialog(
            onDismissRequest = { if (!working) confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The requestId and code passed here are the values at the moment of
                            // the tap. closeDialog lets the helper hide the dialog itself.
                            confirmAccountDeletion(
                                container = container,
                                resources = resources,
                                setWorking = { working = it },
                                setError = { error = it },
                                context = context,
                                requestId = requestId,
                                setRequestId = { requestId = it },
                                code = code,
                                closeDialog = { confirmDelete = false },
                            )
                        }
                    },
                    enabled = !working,
                ) { Text(stringResource(R.string.delete_account_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, enabled = !working) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_account_title)) },
            text = { Text(stringResource(R.string.delete_account_confirm_warning)) },
        )
    }
}
