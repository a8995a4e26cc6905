/*
 * Runs one end-to-end encrypted sync pass and the QR pairing that supplies its key. syncNow loads
 * the sync key, opens the signed-in user's database, uploads the local outbox in encrypted
 * batches, then pulls, decrypts and applies server ops before acknowledging the cursor. The mutex
 * keeps syncNow and unpair from overlapping, and the background loop started by start simply calls
 * syncNow repeatedly. pairWithQr claims a pairing, polls for the wrapped key and unwraps it with
 * ECDH. It marks bootstrap as pending before saving the key, so later syncs find a paired key
 * together with that state.
 */
package com.galvatia.product.android.sync

import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.network.NetworkFailure
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 同步引擎：上传本地 outbox（端侧加密）+ 拉取服务端 inbox（解密后应用）。
 *
 * [syncNow] 互斥串行（手动刷新与后台循环不并发）。gap/解密失败 → needs_bootstrap。
 */
class SyncRepository(
    chatDatabaseProvider: ChatDatabaseProvider,
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    syncKeyStore: SyncKeyStore,
    syncSignal: SyncSignal = SyncSignal(),
    private val clock: () -> Instant = { Instant.now() },
    // 配对轮询间隔的等待函数（可注入）。
    private val pause: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
) {
    private val databases = chatDatabaseProvider
    private val keyStore = syncKeyStore
    private val signal = syncSignal
    // Held only by syncNow and unpair. pairWithQr and status run without it and can interleave
    // with a sync run.
    private val mutex = Mutex()
    // start replaces this job only once the previous one is no longer active, so a cancelled loop
    // can be started again.
    @Volatile private var loop: Job? = null
    // 解析配对二维码（忽略未知字段）。
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** 启动后台同步循环（挂钟周期 + 数据变更事件驱动）。多次调用幂等。 */
    fun start(scope: CoroutineScope) {
        if (loop?.isActive == true) return
        loop = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Each round swallows ordinary failures, and a failed round still waits the full
                // interval before retrying.
                try {
                    syncNow()
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so that cancelling the launching scope actually
                    // ends the while loop.
                    throw cause
                } catch (_: Exception) {
                    // 单轮失败不终止循环；下轮重试
                }
                // 等到 30 秒挂钟间隔，或被数据变更事件唤醒（提早开启新一轮）。
                signal.awaitChange(LOOP_INTERVAL_MILLIS)
            }
        }
    }

    /** 是否已配对（同步密钥在本端）。 */
    suspend fun hasKey(): Boolean = try {
        // A key store failure is reported as "not paired" rather than propagated.
        keyStore.load() != null
    } catch (_: SyncKeyException) {
        false
    }

    // The order is key, then database, then backfill, push and pull. Local changes are uploaded
    // before remote ops are applied, and nothing touches the server until both the key and the
    // database are available.
    suspend fun syncNow(): SyncRunResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            val key = try {
                keyStore.load()
            } catch (_: SyncKeyException) {
                return@withContext SyncRunResult(SyncRunStatus.ERROR, errorCode = "SYNC_KEY_UNAVAILABLE")
            }
            if (key == null) return@withContext SyncRunResult(SyncRunStatus.NOT_PAIRED)
            val db = try {
                database()
            } catch (_: IllegalStateException) {
                // database() throws IllegalStateException when no user identity exists, which
                // becomes NOT_LOGGED_IN here.
                return@withContext SyncRunResult(SyncRunStatus.NOT_LOGGED_IN)
            }
            try {
                SyncStore.backfill(db)
                val pushed = pushOutbox(db, key)
                val pulled = pullInbox(db, key)
                if (pulled.applied > 0) signal.notifyDataChanged() // 拉到新数据 → 发出数据变更通知
                // A non-OK pull (needs bootstrap) keeps the pushed count but skips recording
                // last_sync_at.
                if (pulled.status != SyncRunStatus.OK) return@withContext pulled.copy(pushed = pushed)
                SyncStore.setState(db, KEY_LAST_SYNC_AT, clock().toString())
                pulled.copy(pushed = pushed)
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: ApiException) {
                SyncRunResult(SyncRunStatus.ERROR, errorCode = error.error.code)
            } catch (_: NetworkFailure) {
                SyncRunResult(SyncRunStatus.OFFLINE)
            } catch (_: SyncCryptoException) {
                // This catches crypto failures that escape pushOutbox or backfill; pullInbox
                // handles its own decrypt errors. Either way, the database is flagged as needing a
                // bootstrap.
                SyncStore.markNeedsBootstrap(db, reason = "decrypt_failed")
                SyncRunResult(SyncRunStatus.NEEDS_BOOTSTRAP, errorCode = "SYNC_KEY_MISMATCH")
            } catch (_: Exception) {
                SyncRunResult(SyncRunStatus.ERROR)
            }
        }
    }

    // Sends at most MAX_PUSH_BATCHES × PUSH_BATCH = 2000 ops per run and returns how many the
    // server accepted. For example, with 250 pending rows it sends 100, 100 and 50, then finds the
    // outbox empty and returns 250.
    private suspend fun pushOutbox(db: ChatDatabase, key: ByteArray): Int {
        var total = 0
        repeat(MAX_PUSH_BATCHES) {
            val rows = SyncStore.pending(db, PUSH_BATCH)
            // repeat is inline, so this return exits pushOutbox itself, not just the current
            // batch.
            if (rows.isEmpty()) return total
            val ops = rows.map { row ->
                val envelopeJson = SyncStore.envelope(row)
                // Every op is encrypted on its own, so the server receives only opaque ciphertext
                // keyed by clientOpId.
                val sealed = SyncCrypto.encryptOp(key, envelopeJson.toByteArray(Charsets.UTF_8))
                SyncPushOpDto(clientOpId = row.opId, ciphertext = SyncCrypto.standardBase64(sealed))
            }
            val request = SyncPushRequestDto(ops)
            // A prebuilt push request goes through slowApi, not the api client the other sync
            // calls use.
            val response = sessionManager.withAccessToken { authorization ->
                apiClient.execute {
                    apiClient.slowApi.syncPush(
                        authorization = authorization,
                        request = request,
                    )
                }
            }
            // accepted 的 client_op_id 即可清出本地 outbox。
            val accepted = response.accepted.map { it.clientOpId }.toSet()
            // Only accepted ids are removed. Rejected rows stay pending and are offered again on
            // the next run.
            SyncStore.deletePushed(db, accepted)
            total += accepted.size
            // When the server accepts fewer rows than were sent, the run stops, so the same
            // rejected rows are not fetched and resent up to 20 times in one pass.
            if (accepted.size < rows.size) return total
        }
        return total
    }

    // Reads at most MAX_PULL_PAGES × PULL_BATCH = 2000 ops, starting after the persisted cursor.
    // The cursor is saved after each handled op, so an interrupted run resumes right after the
    // last op it processed.
    private suspend fun pullInbox(db: ChatDatabase, key: ByteArray): SyncRunResult {
        var lastSeq = SyncStore.lastPulledSeq(db)
        // This is the highest server head seen across pages and the ack; it is only reported,
        // never used as a cursor.
        var latestSeq = 0L
        var applied = 0
        var pages = 0
        while (pages < MAX_PULL_PAGES) {
            val page = sessionManager.withAccessToken { authorization ->
                apiClient.execute {
                    apiClient.api.syncPull(
                        authorization = authorization,
                        after = lastSeq,
                        limit = PULL_BATCH,
                    )
                }
            }
            latestSeq = maxOf(latestSeq, page.latestSeq)
            for (op in page.ops) {
                val plain = try {
                    SyncCrypto.decryptOp(key, SyncCrypto.decodeStandardBase64(op.ciphertext))
                } catch (_: SyncCryptoException) {
                    // 密钥不匹配/被篡改 → 停止并标 needs_bootstrap（不静默修复、不推进游标）。
                    SyncStore.markNeedsBootstrap(db, reason = "decrypt_failed")
                    // The return happens before the cursor moves past this op and before any ack,
                    // so the failing op is fetched again once the key problem is resolved.
                    return SyncRunResult(SyncRunStatus.NEEDS_BOOTSTRAP, applied = applied, latestSeq = latestSeq, errorCode = "SYNC_KEY_MISMATCH")
                }
                val envelope = try {
                    SyncStore.parseEnvelope(String(plain, Charsets.UTF_8))
                } catch (_: Exception) {
                    // 无法解析的 op：跳过并推进游标，不阻塞同批其它 op，也不 needs_bootstrap。
                    lastSeq = maxOf(lastSeq, op.seq)
                    // A plaintext that decrypts but cannot be parsed is skipped for good, because
                    // the cursor moves past it.
                    SyncStore.setLastPulledSeq(db, lastSeq)
                    continue
                }
                val outcome = SyncStore.apply(db, op.seq, envelope)
                // Skipped ops advance the cursor just like Applied ones; only Gap stops the pull.
                when (outcome) {
                    is SyncStore.ApplyOutcome.Applied -> applied++
                    is SyncStore.ApplyOutcome.Skipped -> Unit
                    is SyncStore.ApplyOutcome.Gap -> {
                        SyncStore.markNeedsBootstrap(db, reason = outcome.reason)
                        // The gap reason becomes part of the code, for example a reason "missing"
                        // gives SYNC_GAP_MISSING.
                        return SyncRunResult(SyncRunStatus.NEEDS_BOOTSTRAP, applied = applied, latestSeq = latestSeq, errorCode = "SYNC_GAP_${outcome.reason.uppercase()}")
                    }
                }
                lastSeq = maxOf(lastSeq, op.seq)
                SyncStore.setLastPulledSeq(db, lastSeq)
            }
            // If hasMore is still true after 20 pages, the loop ends anyway and the remaining ops
            // are left for the next run.
            pages++
            if (!page.hasMore) break
        }
        // The ack is also sent when this run pulled nothing new but an earlier cursor exists; a
        // database that has never pulled sends no ack.
        if (lastSeq > 0L) {
            // 向服务端确认已拉取到的游标位置。
            val ack = sessionManager.withAccessToken { authorization ->
                apiClient.execute {
                    apiClient.api.syncAck(
                        authorization = authorization,
                        request = SyncAckRequestDto(seq = lastSeq),
                    )
                }
            }
            latestSeq = maxOf(latestSeq, ack.latestSeq)
        }
        return SyncRunResult(SyncRunStatus.OK, applied = applied, latestSeq = latestSeq)
    }

    /**
     * 配对：解析二维码 → 校验 → 生成端侧密钥对 → claim → 轮询等桌面端下发 →
     * ECDH 解开同步密钥 → 安全存储。用 confirm_secret 计算 proof，并核对桌面端公钥。
     */
    suspend fun pairWithQr(qrJson: String): PairingOutcome = withContext(Dispatchers.IO) {
        val qr = try {
            json.decodeFromString(PairingQrDto.serializer(), qrJson)
        } catch (_: Exception) {
            return@withContext PairingOutcome.Failed("INVALID_CODE", "这不是有效的配对二维码")
        }
        // Only QR payload version 1 is accepted.
        if (qr.v != 1) return@withContext PairingOutcome.Failed("INVALID_CODE", "配对二维码版本不支持")
        val expiresAt = try {
            parseInstant(qr.expiresAt)
        } catch (_: Exception) {
            return@withContext PairingOutcome.Failed("INVALID_CODE", "配对二维码已损坏")
        }
        // An expiry exactly equal to the current time counts as expired.
        if (!expiresAt.isAfter(clock())) {
            return@withContext PairingOutcome.Failed("PAIRING_EXPIRED", "配对码已过期，请在桌面端刷新")
        }
        val confirmSecret = try {
            // The confirm secret is URL-safe Base64, while the desktop key uses standard Base64.
            SyncCrypto.decodeUrlBase64(qr.confirmSecret)
        } catch (_: SyncCryptoException) {
            return@withContext PairingOutcome.Failed("INVALID_CODE", "配对二维码已损坏")
        }
        // The secret must decode to exactly 32 bytes.
        if (confirmSecret.size != 32) return@withContext PairingOutcome.Failed("INVALID_CODE", "配对二维码已损坏")
        val desktopPub = try {
            SyncCrypto.decodeStandardBase64(qr.desktopPublicKey)
        } catch (_: SyncCryptoException) {
            return@withContext PairingOutcome.Failed("INVALID_CODE", "配对二维码已损坏")
        }
        val keypair = try {
            SyncCrypto.generateEphemeralKeyPair()
        } catch (_: Exception) {
            return@withContext PairingOutcome.Failed("CRYPTO_UNAVAILABLE", "这台设备暂不支持配对加密")
        }
        val phonePub = SyncCrypto.standardBase64(SyncCrypto.rawPublicKey(keypair.public))
        // The proof ties the QR's confirm secret to this pairing id and to this phone's fresh
        // public key.
        val proof = SyncCrypto.standardBase64(SyncCrypto.pairingProof(confirmSecret, qr.pairingId, phonePub))

        try {
            // The scanned QR's pairing id and claim token go with the phone's public key and proof.
            sessionManager.withAccessToken { authorization ->
                apiClient.execute {
                    apiClient.api.claimPairing(
                        authorization = authorization,
                        pairingId = qr.pairingId,
                        request = PairingClaimRequestDto(
                            claimToken = qr.claimToken,
                            phonePublicKey = phonePub,
                            phoneProof = proof,
                        ),
                    )
                }
            }
        } catch (error: ApiException) {
            return@withContext PairingOutcome.Failed(error.error.code, pairingMessage(error.error.code))
        } catch (_: NetworkFailure) {
            return@withContext PairingOutcome.Failed("NETWORK_UNAVAILABLE", "连不上服务，稍后再试")
        }

        // Polling happens about once a second for up to 100 seconds. PAIRING_NOT_READY and network
        // failures keep polling, and any other API error ends pairing immediately.
        val deadline = clock().plusSeconds(PAIRING_WAIT_SECONDS)
        var keyResponse: PairingKeyResponseDto? = null
        while (clock().isBefore(deadline)) {
            try {
                keyResponse = sessionManager.withAccessToken { authorization ->
                    apiClient.execute {
                        apiClient.api.fetchPairingKey(
                            authorization = authorization,
                            pairingId = qr.pairingId,
                        )
                    }
                }
                break
            } catch (error: ApiException) {
                if (error.error.code != "PAIRING_NOT_READY") {
                    return@withContext PairingOutcome.Failed(error.error.code, pairingMessage(error.error.code))
                }
            } catch (_: NetworkFailure) {
                // 短暂网络抖动 → 继续轮询直到超时。
            }
            // The wait goes through the injectable pause, so tests can skip real delays.
            pause(PAIRING_POLL_MILLIS)
        }
        if (keyResponse == null) {
            return@withContext PairingOutcome.Failed("PAIRING_TIMEOUT", "桌面端还没有把密钥传过来")
        }

        val storedDesktopPub = try {
            SyncCrypto.decodeStandardBase64(keyResponse.desktopPublicKey)
        } catch (_: SyncCryptoException) {
            return@withContext PairingOutcome.Failed("INVALID_KEY", "配对数据已损坏")
        }
        // 服务端回传的公钥必须与二维码里的一致（防中间人替换）。
        if (!storedDesktopPub.contentEquals(desktopPub)) {
            return@withContext PairingOutcome.Failed("PAIRING_KEY_MISMATCH", "配对数据被改动，已拒绝")
        }
        val syncKey = try {
            // The shared secret uses the QR's desktop key, which was just checked to match the
            // server's copy.
            val shared = SyncCrypto.sharedSecret(keypair.private, desktopPub)
            val pairingKey = SyncCrypto.derivePairingKey(shared)
            SyncCrypto.unwrapSyncKey(
                pairingKey,
                SyncCrypto.decodeStandardBase64(keyResponse.wrapNonce),
                SyncCrypto.decodeStandardBase64(keyResponse.wrappedKey),
            )
        } catch (_: Exception) {
            return@withContext PairingOutcome.Failed("PAIRING_KEY_INVALID", "无法解开同步密钥，请重新生成二维码")
        }

        val keyFp = try {
            // The fingerprint is the SHA-256 hex of this phone's raw public key bytes,
            // round-tripped through its Base64 form.
            SyncCrypto.sha256Hex(SyncCrypto.decodeStandardBase64(phonePub))
        } catch (_: SyncCryptoException) {
            return@withContext PairingOutcome.Failed("INVALID_KEY", "配对数据已损坏")
        }
        val db = try {
            database()
        } catch (_: Exception) {
            return@withContext PairingOutcome.Failed("NOT_LOGGED_IN", "请先登录")
        }
        try {
            // Bootstrap is marked as pending before the key is saved. If saving fails, the mark is
            // undone so the state does not claim a pairing that has no key.
            SyncStore.markBootstrapPending(db, target = keyFp)
        } catch (_: Exception) {
            return@withContext PairingOutcome.Failed("SYNC_STATE_FAILED", "无法准备同步状态")
        }
        try {
            keyStore.save(syncKey)
        } catch (_: SyncKeyException) {
            runCatching { SyncStore.clearBootstrapPending(db) }
            return@withContext PairingOutcome.Failed("SYNC_KEY_STORE_FAILED", "无法安全保存同步密钥")
        }
        try {
            // paired_at is written with the injected clock's ISO-8601 text. Failures here are
            // ignored because the key is already stored.
            SyncStore.setState(db, "paired_at", clock().toString())
            SyncStore.clearNeedsBootstrap(db)
        } catch (_: Exception) {
            // 密钥已保存；状态写入失败不影响配对结果。
        }
        PairingOutcome.Paired
    }

    /** 解除配对：删除同步密钥并重置本地配对状态。本地库保留。 */
    suspend fun unpair(): Result<Unit> = mutex.withLock {
        // It holds the mutex, so the key cannot vanish in the middle of a sync run. A
        // keyStore.clear() failure is thrown, and only the database resets are captured in the
        // Result.
        withContext(Dispatchers.IO) {
            keyStore.clear()
            runCatching {
                val db = database()
                // Unpairing is recorded by writing an empty string to paired_at.
                SyncStore.setState(db, "paired_at", "")
                SyncStore.clearNeedsBootstrap(db)
                SyncStore.clearBootstrapPending(db)
            }
        }
    }

    // When nobody is signed in, this reports zero counts and no flags, but isPaired still reflects
    // the key store.
    suspend fun status(): SyncUiStatus = withContext(Dispatchers.IO) {
        val paired = hasKey()
        val db = try {
            database()
        } catch (_: Exception) {
            null
        }
        if (db == null) {
            SyncUiStatus(paired, pending = 0, lastPulledSeq = 0, needsBootstrap = false, awaitingBootstrap = false, lastSyncAt = null)
        } else {
            SyncUiStatus(
                paired = paired,
                pending = SyncStore.pendingCount(db),
                lastPulledSeq = SyncStore.lastPulledSeq(db),
                needsBootstrap = SyncStore.needsBootstrap(db),
                awaitingBootstrap = SyncStore.bootstrapPending(db),
                lastSyncAt = SyncStore.state(db, KEY_LAST_SYNC_AT),
            )
        }
    }

    private suspend fun database(): ChatDatabase {
        // 优先取活跃会话的身份，否则回退到 sessionManager.identity。
        val identity = (sessionManager.state.value as? SessionState.Active)?.identity
            ?: sessionManager.identity
        // The IllegalStateException is what syncNow maps to NOT_LOGGED_IN; the other callers catch
        // any Exception.
        val userId = identity?.userId ?: throw IllegalStateException("请先登录")
        return databases.open(userId)
    }

    // First tries an offset timestamp such as 2030-01-01T08:00:00+08:00, then a plain Instant. If
    // both fail, Instant.parse's exception reaches the caller.
    private fun parseInstant(value: String): Instant =
        runCatching { OffsetDateTime.parse(value).toInstant() }.getOrElse { Instant.parse(value) }

    // Maps server pairing error codes to user-facing text, and any unknown code gets a generic
    // retry message.
    private fun pairingMessage(code: String): String = when (code) {
        "PAIRING_CLAIM_INVALID" -> "配对码无效，请重新生成"
        "PAIRING_NOT_FOUND" -> "找不到这次配对，请重新生成"
        "PAIRING_NOT_READY" -> "桌面端还在准备密钥"
        "PAIRING_EXPIRED" -> "配对码已过期，请在桌面端刷新"
        "PAIRING_TOO_MANY" -> "待完成的配对码太多，请稍后再试"
        "PAIRING_CONFLICT" -> "这个配对码已被使用"
        else -> "配对失败，请重试"
    }

    private companion object {
        const val KEY_LAST_SYNC_AT = "last_sync_at"
        /**
         * Batch and page limits together cap one run at 2000 pushed and 2000 pulled ops.
         */
        const val PUSH_BATCH = 100
        const val PULL_BATCH = 100
        const val MAX_PUSH_BATCHES = 20
        const val MAX_PULL_PAGES = 20
        // 后台循环的挂钟间隔（数据变更事件会提前唤醒）。
        const val LOOP_INTERVAL_MILLIS = 30_000L
        // 配对轮询间隔与总等待时长。
        const val PAIRING_POLL_MILLIS = 1_000L
        /**
         * With a 1-second pause, this allows roughly 100 polls; time spent on each request also
         * counts against the deadline.
         */
        const val PAIRING_WAIT_SECONDS = 100L
    }
}
