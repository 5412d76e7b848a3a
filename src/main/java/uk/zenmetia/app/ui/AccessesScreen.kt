/*
 * Lists the user's accesses from the view model and runs the rename, unbind and invite-sharing
 * flows through dialogs held in local Compose state. AccessesScreen collects vm.accesses and
 * vm.shared and asks vm.loadAccesses for data on entry. It renders one AccessRow per entry of the
 * "accesses" JSON array. A row either calls vm.share directly or stores its access in state, which
 * opens LabelDialog or the unbind dialog; their confirm buttons call vm.setLabel or vm.unbind.
 * While vm.shared holds a (slot, invite) pair, ShareDialog shows the invite QR and sends it
 * through a chooser, attaching a PNG from saveCard when that succeeds; AccessInfo and accessTitle
 * also serve TakeAccessList, the invitee's picker.
 */
package uk.zenmetia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import uk.zenmetia.app.AppViewModel
import uk.zenmetia.app.R

// Invite card palette.
private val CARD_CREAM = Color(0xFFFDF7EA)
/**
 * Main card colour, used for text, the tinted logo, the QR passed to styledQr, the Send pill fill
 * and the CardPill outline.
 */
private val CARD_INK = Color(0xFF0F2FA0)
/**
 * Secondary card colour for the invite title, the note and the cancel link.
 */
private val CARD_INK_SOFT = Color(0xB3071B4D)

/** Accesses screen: every access with its status; rename, share an invite,
 *  or unbind. */
@Composable
fun AccessesScreen(vm: AppViewModel, busy: Boolean, message: String?, onBack: () -> Unit) {
  val colors = LocalSea.current
  val overview by vm.accesses.collectAsState()
  val shared by vm.shared.collectAsState()
  // The access whose rename dialog is open; null keeps the dialog closed.
  var editing by remember { mutableStateOf<JSONObject?>(null) }
  // Pairs the access with its display number so the confirm dialog title matches the row the user
  // tapped.
  var unbinding by remember { mutableStateOf<Pair<JSONObject, Int>?>(null) }
  // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { vm.loadAccesses() }
  BackHandler(onBack = onBack)

  Column(
    Modifier.fillMaxSize().background(colors.ground).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TopBar(stringResource(R.string.set_accesses), onBack = onBack)
    Text(stringResource(R.string.accesses_lead), color = colors.inkSoft, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 4.dp))
    Text(stringResource(R.string.accesses_info), color = colors.inkSoft, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp))
    if (message != null) Text(message, color = colors.ink, fontSize = 14.sp, modifier = Modifier.padding(start = 4.dp, top = 12.dp))
    // A null overview, or one with no "accesses" array, draws no list card at all.
    overview?.optJSONArray("accesses")?.let { list ->
      // One shared list card for all accesses.
      Column(Modifier.padding(top = 18.dp).fillMaxWidth().glass(24.dp).padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for (i in 0 until list.length()) {
          val a = list.getJSONObject(i)
          // Without a "number" field the row falls back to its 1-based position, so the third
          // entry shows as 3.
          val number = a.optInt("number", i + 1)
          // Share goes straight to the view model, while edit and unbind only set state so their
          // dialogs render after the Column; getString throws JSONException at tap time if "slot"
          // is missing.
          AccessRow(a, number, onEdit = { editing = a }, onShare = { vm.share(a.getString("slot")) }, onUnbind = { unbinding = a to number })
        }
      }
    }
    Spacer(Modifier.height(28.dp))
  }

  // The isNull check keeps a JSON null label from reaching optString, which would turn it into the
  // text "null".
  editing?.let { a ->
    val current = if (a.isNull("label")) "" else a.optString("label")
    // LabelDialog trims the name before onSave, and the dialog closes right after setLabel without
    // waiting for its result.
    LabelDialog(initial = current, onSave = { name -> vm.setLabel(a.getString("slot"), name); editing = null }, onDismiss = { editing = null })
  }
  // Confirm calls unbind and closes; Cancel or a tap outside only clears the state.
  unbinding?.let { (a, number) ->
    AlertDialog(
      onDismissRequest = { unbinding = null },
      confirmButton = { TextButton(onClick = { vm.unbind(a.getString("slot")); unbinding = null }) { Text(stringResource(R.string.unbind), color = colors.accentText, fontWeight = FontWeight.Bold) } },
      dismissButton = { TextButton(onClick = { unbinding = null }) { Text(stringResource(R.string.cancel), color = colors.ink) } },
      title = { Text(accessTitle(a, number)) },
      text = { Text(stringResource(R.string.unbind_text)) },
    )
  }
  // Visibility follows vm.shared rather than local state, so closing goes through closeShare for
  // both Done and an outside tap.
  shared?.let { (slot, invite) ->
    ShareDialog(slot = slot, result = invite, busy = busy, onCancelInvite = { vm.cancelShare(slot) }, onDone = { vm.closeShare() })
  }
}

/** The access name: custom label, else the numbered default. */
@Composable
fun accessTitle(a: JSONObject, number: Int): String {
  // A label is used only when present, not JSON null and not blank, so "  " falls back to the
  // numbered default from access_n.
  val label = if (a.isNull("label")) null else a.optString("label").takeIf { it.isNotBlank() }
  return label ?: stringResource(R.string.access_n, number)
}

/** One access as a line item on the shared card: status dot + label · status,
 *  with a Share pill for free keys and an Unbind pill for taken ones; tapping
 *  the row edits the label. The action sits on the right of the label. */
@Composable
private fun AccessRow(a: JSONObject, number: Int, onEdit: () -> Unit, onShare: () -> Unit, onUnbind: () -> Unit) {
  val colors = LocalSea.current
  // True only when a "device" object exists and its "this" flag is true; a missing object or flag
  // counts as not mine.
  val mine = a.optJSONObject("device")?.optBoolean("this") == true
  // A missing usage field is treated as "free".
  val usage = a.optString("usage", "free")
  Row(
    Modifier.fillMaxWidth().heightIn(min = 60.dp)
      .clip(RoundedCornerShape(18.dp))
      .clickable(onClick = onEdit)
      .padding(start = 16.dp, end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    AccessInfo(a, number, Modifier.weight(1f))
    Spacer(Modifier.width(8.dp))
    // Returning from the Row lambda leaves just the info column and spacer, so a row bound to this
    // device shows no pill.
    if (mine) return@Row // bound to this device: no action
    // Any usage other than "free", including "online", "used" or an unknown value, gets the
    // outlined Unbind pill.
    val free = usage == "free"
    Box(
      Modifier
        .height(40.dp)
        .clip(RoundedCornerShape(999.dp))
        .then(
          if (free) Modifier.background(colors.blue)
          else Modifier.border(1.5.dp, colors.inkSoft.copy(alpha = 0.45f), RoundedCornerShape(999.dp)),
        )
        .clickable(onClick = if (free) onShare else onUnbind)
        .padding(horizontal = 16.dp),
      contentAlignment = Alignment.Center,
    ) { Text(if (free) stringResource(R.string.share) else stringResource(R.string.unbind), color = if (free) colors.onAccent else colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  }
}

/** Access title with a status dot, the status text and, for accesses not bound
 *  to this device, the device list. Shared by the access lists. */
@Composable
fun AccessInfo(a: JSONObject, number: Int, modifier: Modifier = Modifier) {
  val colors = LocalSea.current
  val mine = a.optJSONObject("device")?.optBoolean("this") == true
  val usage = a.optString("usage", "free")
  // Device summary is the first name plus a count of the rest: ["a","b","c"] gives "a +2"; a
  // missing array or a blank first name gives null and hides it.
  val devicesArr = a.optJSONArray("devices")
  val devices = devicesArr?.optString(0)?.takeIf { it.isNotBlank() }
    ?.let { if ((devicesArr?.length() ?: 0) > 1) "$it +${devicesArr!!.length() - 1}" else it }
  // Checked in order, so a key bound to this device shows access_this even when its usage is
  // "online".
  val status = when {
    mine -> stringResource(R.string.access_this)
    usage == "online" -> stringResource(R.string.access_online)
    usage == "used" -> stringResource(R.string.access_used)
    else -> stringResource(R.string.access_free)
  }
  // An unknown usage falls into both else branches and so looks exactly like a free key.
  val tint = when {
    mine || usage == "online" -> colors.accentText
    usage == "used" -> colors.inkSoft
    else -> colors.ok
  }
  Column(modifier = modifier.padding(vertical = 8.dp)) {
    Text(accessTitle(a, number), color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.size(7.dp).clip(CircleShape).background(tint))
      Spacer(Modifier.width(6.dp))
      Text(status, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
      // The device summary is hidden for this device's own access.
      if (!mine && devices != null) {
        Text(" · $devices", color = colors.inkSoft, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }
}

/** Invitee side: one list card of accesses; a free key is taken at once, an
 *  occupied one asks for confirmation first. */
@Composable
fun TakeAccessList(accesses: JSONArray, busy: Boolean, onTake: (String) -> Unit) {
  val colors = LocalSea.current
  // The occupied access awaiting confirmation before it is taken.
  var taking by remember { mutableStateOf<Pair<JSONObject, Int>?>(null) }
  Column(Modifier.padding(top = 14.dp).fillMaxWidth().glass(24.dp).padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
    for (i in 0 until accesses.length()) {
      val a = accesses.getJSONObject(i)
      val number = a.optInt("number", i + 1)
      Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AccessInfo(a, number, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // Stricter than AccessRow: a key also needs no "device" object to count as free, so one
        // reported free but still bound goes through the confirmation.
        val free = a.optString("usage", "free") == "free" && a.optJSONObject("device") == null
        // Taps are disabled while busy, so neither a take nor a confirmation can start
        // mid-request.
        Box(
          Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(999.dp))
            .then(if (free) Modifier.background(colors.blue) else Modifier.border(1.5.dp, colors.inkSoft.copy(alpha = 0.45f), RoundedCornerShape(999.dp)))
            .clickable(enabled = !busy) { if (free) onTake(a.getString("slot")) else taking = a to number }
            .padding(horizontal = 16.dp),
          contentAlignment = Alignment.Center,
        ) { Text(stringResource(R.string.take), color = if (free) colors.onAccent else colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
      }
    }
  }
  // Confirm calls onTake with the slot and closes; the dialog itself is not disabled by busy.
  taking?.let { (a, number) ->
    AlertDialog(
      onDismissRequest = { taking = null },
      confirmButton = { TextButton(onClick = { onTake(a.getString("slot")); taking = null }) { Text(stringResource(R.string.take), color = colors.accentText, fontWeight = FontWeight.Bold) } },
      dismissButton = { TextButton(onClick = { taking = null }) { Text(stringResource(R.string.cancel), color = colors.ink) } },
      title = { Text(accessTitle(a, number)) },
      text = { Text(stringResource(R.string.take_text)) },
    )
  }
}

// Rename dialog: edits an access label (at most 40 characters).
@Composable
private fun LabelDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
  val colors = LocalSea.current
  // Keyed only on composition, so edits survive recomposition; the dialog leaves composition when
  // closed, so reopening starts again from the stored label.
  var value by remember { mutableStateOf(initial) }
  // Input is cut to 40 characters even on paste, and Save trims, so a whitespace-only name saves
  // as an empty string.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = { onSave(value.trim()) }) { Text(stringResource(R.string.save), color = colors.accentText, fontWeight = FontWeight.Bold) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel), color = colors.ink) } },
    title = { Text(stringResource(R.string.label_title)) },
    text = {
      OutlinedTextField(
        value = value,
        onValueChange = { value = it.take(40) },
        placeholder = { Text(stringResource(R.string.label_hint)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        shape = RoundedCornerShape(16.dp),
      )
    },
  )
}

/** Invite sheet: the cream card (logo, access label, invite QR, note, Send
 *  pill). Send shares the invite card as a FileProvider PNG together with the
 *  link text, or the text alone if the image cannot be made. */
@Composable
private fun ShareDialog(slot: String, result: JSONObject, busy: Boolean, onCancelInvite: () -> Unit, onDone: () -> Unit) {
  val ctx = LocalContext.current
  val url = result.optString("url")
  // QR in card ink with the sea logo in the centre.
  val mark = remember { BitmapFactory.decodeResource(ctx.resources, R.drawable.logo_sea) }
  // The QR bitmap is rebuilt only when the invite url changes.
  val qr = remember(url) { styledQr(url, 720, CARD_INK, mark) }
  val caption = stringResource(R.string.share_subject)
  // Same rule as accessTitle, but without the numbered fallback: no usable label means no label
  // line on the card.
  val label = if (result.isNull("label")) null else result.optString("label").takeIf { it.isNotBlank() }
  // Flips the Copy pill to its copied text after the first copy and stays so until the dialog
  // leaves composition.
  var copied by remember { mutableStateOf(false) }

  // Turning off the platform width lets the card span the screen minus its 18dp padding; a tap
  // outside acts like Done.
  Dialog(onDismissRequest = { onDone() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(
      Modifier.padding(18.dp).fillMaxWidth().clip(RoundedCornerShape(34.dp)).background(CARD_CREAM).padding(horizontal = 24.dp, vertical = 26.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Image(painterResource(R.drawable.logo_sea), contentDescription = "Sea VPN", colorFilter = ColorFilter.tint(CARD_INK), modifier = Modifier.height(38.dp))
      Spacer(Modifier.height(18.dp))
      if (label != null) {
        // Access label in the display font, above the invite title.
        Text(label, color = CARD_INK, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Display, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
      }
      Text(stringResource(R.string.invite_title), color = CARD_INK_SOFT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
      // A 286dp white circle behind a 206dp QR leaves a plain margin around the code on the cream
      // card.
      Box(Modifier.padding(top = 20.dp).size(286.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
        Image(qr.asImageBitmap(), contentDescription = url, modifier = Modifier.size(206.dp), filterQuality = FilterQuality.High)
      }
      Text(stringResource(R.string.scan_hint), color = CARD_INK, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 18.dp))
      Text(stringResource(R.string.invite_note), color = CARD_INK_SOFT, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp))

      Spacer(Modifier.height(20.dp))
      // Send: shares the invite card image, falling back to the link text.
      Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(CARD_INK)
          .clickable(enabled = !busy) {
            // Strings are read through ctx.getString because the click lambda is not composable
            // and cannot call stringResource.
            val hint = ctx.getString(R.string.scan_hint)
            val note = ctx.getString(R.string.invite_note)
            // The text extra always holds caption and url, so both the image and text-only
            // branches carry the link.
            val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, caption).putExtra(Intent.EXTRA_TEXT, "$caption\n$url")
            // runCatching turns any failure in building, writing or resolving the card into null,
            // which selects the text-only branch.
            val uri = runCatching { saveCard(ctx, inviteCard(ctx, url, caption, label, hint, note)) }.getOrNull()
            if (uri != null) {
              // The card image rides along with the link text, so apps that
              // ignore image attachments still get the invite link.
              send.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              // Putting the URI in clipData lets the read-grant flag reach the receiving app,
              // since grant flags apply to the intent's data and ClipData URIs.
              send.clipData = ClipData.newRawUri(null, uri)
            } else {
              send.setType("text/plain")
            }
            // A null title leaves the chooser with the system's default heading.
            ctx.startActivity(Intent.createChooser(send, null))
          }
          .padding(vertical = 17.dp),
        contentAlignment = Alignment.Center,
      ) { Text(stringResource(R.string.send), color = CARD_CREAM, fontSize = 16.sp, fontWeight = FontWeight.Bold) }

      // Copy and Done outline pills on one row.
      Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Only the bare url is copied, without the caption that Send adds.
        CardPill(text = stringResource(if (copied) R.string.copied else R.string.copy), onClick = {
          val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setPrimaryClip(ClipData.newPlainText("Sea VPN", url))
          copied = true
        })
        CardPill(text = stringResource(R.string.done), onClick = onDone)
      }
      // Cancels the pending invite.
      TextButton(onClick = onCancelInvite, modifier = Modifier.padding(top = 2.dp)) {
        // The dialog stays up until vm.shared changes, since visibility is driven by that state.
        Text(stringResource(R.string.invite_cancel), color = CARD_INK_SOFT, fontSize = 14.sp)
      }
    }
  }
}

/** The secondary card button: ink outline on cream. */
@Composable
private fun CardPill(text: String, onClick: () -> Unit) {
  // Outlined counterpart to the filled Send pill, used for Copy and Done.
  Box(
    Modifier
      .height(44.dp)
      .clip(RoundedCornerShape(999.dp))
      .border(1.5.dp, CARD_INK.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
      .clickable(onClick = onClick)
      .padding(horizontal = 22.dp),
    contentAlignment = Alignment.Center,
  ) { Text(text, color = CARD_INK, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/** Writes the invite-card bitmap to the cache dir and returns a FileProvider
 *  URI the chooser can attach (ClipData-granted read access). */
private fun saveCard(context: Context, bmp: Bitmap): Uri {
  // mkdirs is harmless when the folder already exists, so it runs on every share.
  val dir = File(context.cacheDir, "share").apply { mkdirs() }
  // A fixed name means each share overwrites the previous card, leaving one file in the cache.
  val file = File(dir, "sea-vpn-invite.png")
  // PNG is lossless, so the quality value of 100 does not affect the output.
  file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
  // The authority must match a FileProvider declared for this cache path; otherwise getUriForFile
  // throws, and the caller's runCatching falls back to text.
  return FileProvider.getUriForFile(context, "${context.packageName}.share", file)
}
