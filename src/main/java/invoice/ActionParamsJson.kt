/*
 * Models an invoice action-parameters payload holding an optional list of user choices and a
 * status string, paired with a hand-written kotlinx serializer. Deserialization reads the keys
 * "user_choice" and "status", either sequentially or by element index. It records which keys it
 * has read in a bitmask and fails if either key is absent, even though each may hold JSON null.
 * Serialization opens a structure and delegates to the companion's write, which emits both
 * elements in descriptor order. toSmsConfirmConstraints picks the choice named "got_sms_code" and
 * maps its params and first option into SmsConfirmConstraints.
 */
package invoice

import com.obvator.welritec.paylibpayment.api.network.entity.invoice.SmsConfirmConstraints
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@Serializable(with = ActionParamsJsonSerializer::class)
internal data class ActionParamsJson(
    private val userChoices: List<UserChoiceJson>?,
    private val status: String?
) {
    public companion object {
        @JvmStatic
        public fun write(self: ActionParamsJson, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 and 1 must match the descriptor's element order, and the nullable
            // serializers write a null list or status as an explicit null.
            output.encodeSerializableElement(serialDesc, 0, ListSerializer(UserChoiceJson.serializer()).nullable, self.userChoices)
            output.encodeSerializableElement(serialDesc, 1, String.serializer().nullable, self.status)
        }
    }

    internal fun toSmsConfirmConstraints(): SmsConfirmConstraints? {
        // find returns the first matching choice, so a null list or no match makes the whole
        // method return null.
        val userChoice = userChoices?.find { it.name == "got_sms_code" }
        val goodUserChoice = userChoice ?: return null

        // The first argument is true while attempts remain: a limit of 3 with 2 used gives 1 > 0,
        // so true, while 3 used gives false. first() throws if options is empty.
        return SmsConfirmConstraints(
            goodUserChoice.params.attemptsLimit - goodUserChoice.params.attemptsUsed > 0,
            goodUserChoice.params.maxAttempts,
            goodUserChoice.params.resendDelay,
            goodUserChoice.params.minCodeLength,
            goodUserChoice.params.resendTimeout,
            goodUserChoice.params.minLength,
            goodUserChoice.options.first().value,
            goodUserChoice.params.maxLength
        )
    }
}

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
private object ActionParamsJsonSerializer : GeneratedSerializer<ActionParamsJson> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
        "com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.ActionParamsJson"
    ) {
        // These serial names, not the property names, are the JSON keys, so the key "user_choice"
        // fills userChoices.
        element("user_choice", ListSerializer(UserChoiceJson.serializer()).nullable.descriptor)
        element("status", String.serializer().nullable.descriptor)
    }

    /**
     * This order must match descriptor indices 0 and 1 used in deserialize and write.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        ListSerializer(UserChoiceJson.serializer())
            .nullable,
        String.serializer().nullable
    )
    override fun deserialize(decoder: Decoder): ActionParamsJson {
        val descriptor = descriptor
        val inputDecoder = decoder.beginStructure(descriptor)
        var outputValue1: List<UserChoiceJson>? = null
        var outputValue2: String? = null
        // Bit 0 marks "user_choice" as read, bit 1 marks "status"; both are required.
        var seen = 0
        // When the format guarantees element order, both elements are read by index directly and
        // both bits are set at once.
        if (inputDecoder.decodeSequentially()) {
            outputValue1 = inputDecoder.decodeSerializableElement(descriptor, 0, ListSerializer(UserChoiceJson.serializer())
                .nullable, null)
            outputValue2 = inputDecoder.decodeSerializableElement(descriptor, 1, String.serializer().nullable, null)
            seen = 3
        } else {
            while (true) {
                when (val index = inputDecoder.decodeElementIndex(descriptor)) {
                    0 -> {
                        // Passing the previous value lets the decoder decide how a repeated key is
                        // merged or replaced.
                        outputValue1 = inputDecoder.decodeSerializableElement(descriptor, 0, ListSerializer(UserChoiceJson.serializer())
                            .nullable, outputValue1)
                        seen = seen or 1
                    }
                    1 -> {
                        outputValue2 = inputDecoder.decodeSerializableElement(descriptor, 1, String.serializer().nullable, outputValue2)
                        seen = seen or 2
                    }
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        inputDecoder.endStructure(descriptor)
        // Example: with only "status" present, seen is 2, and 2 and 3 gives 2, not 3, so the
        // missing-field exception reports "user_choice".
        if ((seen and 3) != 3) {
            throwMissingFieldException(seen, 3, descriptor)
        }
        return ActionParamsJson(
            outputValue1,
            outputValue2
        )
    }
    override fun serialize(encoder: Encoder, value: ActionParamsJson) {
        val descriptor = descriptor
        val outputEncoder = encoder.beginStructure(descriptor)
        // write runs between beginStructure and endStructure, so both elements land inside one
        // encoded object.
        ActionParamsJson.write(
            value,
            outputEncoder,
            descriptor
        )
        outputEncoder.endStructure(descriptor)
    }
}
